/*
 * Holds the values captured for one save-receipt reply. When apply receives a receipt, it casts it
 * to ServiceSaveProtocol.Receipt and passes it, with every captured field, to a static method on
 * ProfileGameHost.
 */
package gg.almerel.android;

import java.util.Map;

public final class ProfileGameHostReceiptCallback implements gg.almerel.android.ProfileGameHost.Reply {
   /**
    * The constructor sets each public final field once, and only apply reads them.
    */
   public final gg.almerel.android.ProfileGameHost host;
   public final long first;
   public final long second;
   public final ProfileNuzlockeOwner owner;
   public final Map firstMap;
   public final Map secondMap;
   public final gg.almerel.android.ProfileGameHost.Reply reply;
   public final Runnable runnable;
   public final byte[] bytes;
   public final Map thirdMap;

   public ProfileGameHostReceiptCallback(gg.almerel.android.ProfileGameHost host, long first, long second, ProfileNuzlockeOwner owner, Map firstMap, Map secondMap, gg.almerel.android.ProfileGameHost.Reply reply, Runnable runnable, byte[] bytes, Map thirdMap) {
      this.host = host;
      this.first = first;
      this.second = second;
      this.owner = owner;
      this.firstMap = firstMap;
      this.secondMap = secondMap;
      this.reply = reply;
      this.runnable = runnable;
      this.bytes = bytes;
      this.thirdMap = thirdMap;
   }

   @Override
   public final void apply(Object receipt) {
      // Fields go over in declaration order with the receipt last; a receipt of another type
      // throws ClassCastException at the cast.
      gg.almerel.android.ProfileGameHost.$r8$lambda$eJ6m6WyHajeJ5sSsyVKn41aNhDs(this.host, this.first, this.second, this.owner, this.firstMap, this.secondMap, this.reply, this.runnable, this.bytes, this.thirdMap, (ServiceSaveProtocol.Receipt)receipt);
   }
}
