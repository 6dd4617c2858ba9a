/*
 * Lays out the gameplay screen as one ViewGroup: a game display (a new SurfaceView, or a supplied
 * ProfileFrameView), a startup overlay, touch controls, a Menu button, optional Chat and community
 * buttons, and a status banner. onMeasure turns pixel size and window insets into dp and builds a
 * KoloGameplayGeometry, which onLayout then uses to place every child. stage() runs after
 * placement to align the profile view and the startup text with the core rectangle, and to report
 * side sizes. Inset changes, tone changes and extended-view toggles all call releaseAll on the
 * controls and request a new layout.
 */
package gg.almerel.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class KoloGameplayLayout extends ViewGroup {
    final SurfaceView display; final KoloTouchControls controls;
    interface ExtendedSides{void changed(int left,int right,int top,int bottom);}
    private final View gameDisplay; private final TextView status, startup; private final Button menu;
    /**
     * left, right, top and bottom hold window insets in pixels. reportedSides holds the last side
     * array sent to sidesListener, and unread holds the last unread count, which chatState
     * compares against.
     */
    private final List<Button> community=new ArrayList<>(); private Button chat; private KoloGameplayGeometry geometry; private int left,right,top,bottom; private KoloShellTone tone; private boolean landscape,extended; private ExtendedSides sidesListener; private int[] reportedSides; private ObjectAnimator chatPulse; private int unread;
    /**
     * The listener is always replaced and reportedSides cleared, so the next stage() reports
     * again. Controls are released and layout is redone only when the flag actually changes.
     */
    void extendedView(boolean value,ExtendedSides listener){boolean changed=this.extended!=value;extended=value;sidesListener=listener;reportedSides=null;if(changed){controls.releaseAll();requestLayout();invalidate();}}
    boolean extendedView(){return extended;}
    KoloGameplayLayout(Context context,AndroidGameHost host,Runnable onMenu){this(context,host.keys,host.shellTone(),onMenu);}KoloGameplayLayout(Context context,AtomicInteger keys,KoloShellTone initialTone,Runnable onMenu){this(context,keys,initialTone,onMenu,null);}
    /**
     * setWillNotDraw(false) is needed for onDraw to run on a ViewGroup. Children are added in
     * drawing order: the display at the bottom, then startup, controls and menu, with status on
     * top. display stays null whenever a ProfileFrameView is given.
     */
    KoloGameplayLayout(Context context,AtomicInteger keys,KoloShellTone initialTone,Runnable onMenu,ProfileFrameView profileDisplay){super(context);setBackgroundColor(Color.BLACK);setWillNotDraw(false);tone=initialTone;display=profileDisplay==null?new SurfaceView(context):null;gameDisplay=profileDisplay==null?display:profileDisplay;addView(gameDisplay);startup=new TextView(context);startup.setTextColor(Color.WHITE);startup.setTextSize(18);startup.setGravity(Gravity.CENTER);startup.setVisibility(View.GONE);startup.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);addView(startup);controls=new KoloTouchControls(context,keys);addView(controls);
        menu=new Button(context);menu.setText("Menu");menu.setStateListAnimator(null);menu.setElevation(0);menu.setTextSize(15);menu.setTypeface(null,android.graphics.Typeface.BOLD);menu.setAllCaps(false);menu.setMinWidth(0);menu.setMinimumWidth(0);menu.setMinHeight(0);menu.setMinimumHeight(0);menu.setPadding(dp(4),0,dp(4),0);menu.setTextColor(KoloControlArtwork.rgb(.94,.90,1));menu.setContentDescription("Game menu");menu.setOnClickListener(v->{controls.releaseAll();onMenu.run();});addView(menu);
        status=new TextView(context);status.setTextColor(Color.WHITE);status.setTextSize(11);status.setGravity(Gravity.CENTER);status.setMaxLines(3);status.setPadding(dp(6),dp(4),dp(6),dp(4));status.setBackgroundColor(0xcc000000);status.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);addView(status);
        // On API 30+ the system-bar and cutout insets come combined. Older devices read the system
        // window insets instead, and on API 28–29 each side is widened to the cutout's safe inset
        // when that is larger.
        setOnApplyWindowInsetsListener((v,insets)->{if(Build.VERSION.SDK_INT>=30){Insets value=insets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout());left=value.left;right=value.right;top=value.top;bottom=value.bottom;}else{left=insets.getSystemWindowInsetLeft();right=insets.getSystemWindowInsetRight();top=insets.getSystemWindowInsetTop();bottom=insets.getSystemWindowInsetBottom();if(Build.VERSION.SDK_INT>=28&&insets.getDisplayCutout()!=null){DisplayCutout c=insets.getDisplayCutout();left=Math.max(left,c.getSafeInsetLeft());right=Math.max(right,c.getSafeInsetRight());top=Math.max(top,c.getSafeInsetTop());bottom=Math.max(bottom,c.getSafeInsetBottom());}}controls.releaseAll();requestLayout();return insets;});refreshTone(tone);}
    /**
     * Both click handlers release the touch controls before running their action.
     */
    void chatButton(Runnable onChat){chat=new Button(getContext());chat.setText("Chat");chat.setAllCaps(false);chat.setTextSize(15);chat.setTypeface(null,android.graphics.Typeface.BOLD);chat.setStateListAnimator(null);chat.setElevation(0);chat.setMinWidth(0);chat.setMinimumWidth(0);chat.setMinHeight(0);chat.setMinimumHeight(0);chat.setPadding(dp(4),0,dp(4),0);chat.setTextColor(KoloControlArtwork.rgb(.94,.90,1));chat.setOnClickListener(v->{controls.releaseAll();onChat.run();});addView(chat);refreshTone(tone);requestLayout();}
    /**
     * Requires chatButton to have been called first, because chat is resized here and placed in
     * the five-cell toolbar. The menu and chat text drop from 15 to 12 so they fit the narrower
     * cells.
     */
    void communityButtons(Runnable stats,Runnable friends,Runnable scores){String[] labels={"Stats","Friends","High Scores"};Runnable[] actions={stats,friends,scores};for(int i=0;i<labels.length;i++){Button button=new Button(getContext());button.setText(labels[i]);button.setAllCaps(false);button.setTextSize(12);button.setMinWidth(0);button.setMinimumWidth(0);button.setMinHeight(0);button.setMinimumHeight(0);button.setPadding(dp(2),0,dp(2),0);button.setTextColor(KoloControlArtwork.rgb(.94,.90,1));button.setStateListAnimator(null);final Runnable action=actions[i];button.setOnClickListener(v->{controls.releaseAll();action.run();});community.add(button);addView(button);}menu.setTextSize(12);chat.setTextSize(12);refreshTone(tone);requestLayout();}
    /**
     * The pulse starts only when the count rises. With 5 repeats in REVERSE mode it plays 6 halves
     * and ends back at its start alpha. That alpha is 0.45 in landscape or 1, matching what
     * onMeasure sets.
     */
    void chatState(boolean connected,int unreadCount){if(chat==null)return;chat.setEnabled(true);chat.setText(unreadCount>0?"Chat · "+unreadCount:"Chat");chat.setContentDescription(connected?"Chat, "+unreadCount+" unread messages":"Chat unavailable until connected");if(unreadCount>unread){if(chatPulse!=null)chatPulse.cancel();chatPulse=ObjectAnimator.ofFloat(chat,"alpha",landscape?.45f:1f,.8f);chatPulse.setDuration(450);chatPulse.setRepeatCount(5);chatPulse.setRepeatMode(ObjectAnimator.REVERSE);chatPulse.start();}unread=unreadCount;}
    @Override protected void onDetachedFromWindow(){if(chatPulse!=null)chatPulse.cancel();super.onDetachedFromWindow();}
    /**
     * Controls are reconfigured only on a real tone change, but the backgrounds are always
     * rebuilt. Each button gets its own mutated copy of the card drawable, so no two buttons share
     * drawable state.
     */
    void refreshTone(KoloShellTone value){if(tone!=value){tone=value;controls.configure(landscape,left/density(),right/density(),tone);}GradientDrawable card=new GradientDrawable();card.setColor(KoloControlArtwork.tone(tone));card.setCornerRadius(dp(17));card.setStroke(dp(1.5),KoloControlArtwork.rgb(.83,.78,.96));menu.setBackground(new InsetDrawable(card,dp(4),dp(5),dp(4),dp(5)));if(chat!=null){GradientDrawable same=(GradientDrawable)card.getConstantState().newDrawable().mutate();chat.setBackground(new InsetDrawable(same,dp(4),dp(5),dp(4),dp(5)));}for(Button button:community){GradientDrawable same=(GradientDrawable)card.getConstantState().newDrawable().mutate();button.setBackground(new InsetDrawable(same,dp(2),dp(5),dp(2),dp(5)));}invalidate();}
    /**
     * The startup overlay hides only when playing and gameActive are both true. While playing it
     * shows "OFFLINE" over a translucent black; otherwise it shows the opening text on opaque
     * black. dp rounds the scaled value, for example 17 at density 2.75 gives 46.75, which rounds
     * to 47.
     */
    void presentation(boolean gameActive,boolean controlsActive,boolean playing){controls.connected(gameActive);controls.setEnabled(controlsActive);startup.setText(playing?"OFFLINE":"Opening your adventure…");startup.setBackgroundColor(playing?0x99000000:0xff000000);startup.setVisibility(playing&&gameActive?View.GONE:View.VISIBLE);}void status(String value){status.setText(value);status.setVisibility(value==null||value.isEmpty()?View.GONE:View.VISIBLE);}private float density(){return getResources().getDisplayMetrics().density;}private int dp(double value){return(int)Math.round(density()*value);}
    /**
     * The measure mode is ignored and the full spec sizes are taken. extended only reaches the
     * geometry when display is null. Map sizes use dp(right)-dp(x) rather than dp(w), so they
     * match the rounded edges that place() produces. The toolbar is at most 520 dp and is split
     * into five cells. For example, 400 dp wide with no side space gives a toolbar of 392 and
     * cells of about 78.
     */
    @Override protected void onMeasure(int spec,int heightSpec){int w=MeasureSpec.getSize(spec),h=MeasureSpec.getSize(heightSpec);setMeasuredDimension(w,h);geometry=new KoloGameplayGeometry(w/density(),h/density(),top/density(),bottom/density(),left/density(),right/density(),extended&&display==null,density());landscape=geometry.landscape;gameDisplay.measure(exact(dp(geometry.map.right())-dp(geometry.map.x)),exact(dp(geometry.map.bottom())-dp(geometry.map.y)));startup.measure(exact(dp(geometry.map.right())-dp(geometry.map.x)),exact(dp(geometry.map.bottom())-dp(geometry.map.y)));controls.mapUnderRecess(geometry.extended&&!landscape);controls.configure(landscape,geometry.leading,geometry.trailing,tone);controls.measure(exact(dp(geometry.controls.w)),exact(dp(geometry.controls.h)));double toolbar=Math.min(520,geometry.width-geometry.leading-geometry.trailing-8);int cell=community.isEmpty()?100:(int)(toolbar/5);for(Button button:community){button.measure(exact(dp(cell)),exact(dp(44)));button.setAlpha(landscape?.7f:1);}menu.measure(exact(dp(chat==null?112:cell)),exact(dp(44)));if(chat!=null){chat.measure(exact(dp(cell)),exact(dp(44)));chat.setAlpha(landscape?.45f:1);}status.measure(exact(Math.max(0,Math.min(w-dp(16),dp(landscape?320:600)))),MeasureSpec.makeMeasureSpec(dp(66),MeasureSpec.AT_MOST));menu.setAlpha(landscape?.45f:1);}
    /**
     * exact clamps negative sizes to 0. place converts a dp rectangle to pixel edges.
     */
    private static int exact(int value){return MeasureSpec.makeMeasureSpec(Math.max(0,value),MeasureSpec.EXACTLY);}private void place(View v,KoloControlLayout.Rect r){v.layout(dp(r.x),dp(r.y),dp(r.right()),dp(r.bottom()));}
    /**
     * Without community buttons, the Menu and Chat pair is centred with an 8 dp gap (x =
     * width/2−104 and width/2+4, each 100 wide). Otherwise the five cells start at
     * (width−toolbar)/2. The status banner sits 8 dp above the core bottom when extended, 65 dp
     * above the bottom inset in landscape, and 8 dp above the surface bottom otherwise.
     */
    @Override protected void onLayout(boolean changed,int l,int t,int r,int b){if(geometry==null)return;if(community.isEmpty()){if(chat==null)place(menu,geometry.menu);else{place(menu,new KoloControlLayout.Rect(geometry.width/2-104,geometry.menu.y,100,44));place(chat,new KoloControlLayout.Rect(geometry.width/2+4,geometry.menu.y,100,44));}}else{double toolbar=Math.min(520,geometry.width-geometry.leading-geometry.trailing-8);double cell=toolbar/5;double start=(geometry.width-toolbar)/2;place(menu,new KoloControlLayout.Rect(start,geometry.menu.y,cell,44));place(chat,new KoloControlLayout.Rect(start+cell,geometry.menu.y,cell,44));for(int i=0;i<community.size();i++)place(community.get(i),new KoloControlLayout.Rect(start+cell*(i+2),geometry.menu.y,cell,44));}place(gameDisplay,geometry.map);place(startup,geometry.map);place(controls,geometry.controls);stage();int width=getMeasuredWidth();int x=(width-status.getMeasuredWidth())/2;int y=geometry.extended?dp(geometry.core.bottom())-dp(8)-status.getMeasuredHeight():(landscape?getMeasuredHeight()-bottom-dp(65)-status.getMeasuredHeight():dp(geometry.surface.bottom())-dp(8)-status.getMeasuredHeight());status.layout(x,y,x+status.getMeasuredWidth(),y+status.getMeasuredHeight());}
    /**
     * The core offset is measured in pixels relative to the map, and the scale is the core width
     * in pixels divided by 240. All three values are 0 when not extended. The startup padding
     * insets its text into the core rectangle. The listener is copied to a local and called
     * through post, so it runs after the layout pass and only when the sides differ from the last
     * report.
     */
    private void stage(){float density=density();int mapLeft=dp(geometry.map.x),mapTop=dp(geometry.map.y);if(gameDisplay instanceof ProfileFrameView)((ProfileFrameView)gameDisplay).stage(geometry.extended?(float)(geometry.core.x*density-mapLeft):0,geometry.extended?(float)(geometry.core.y*density-mapTop):0,geometry.extended?(float)(geometry.core.w*density/240):0);startup.setPadding(Math.max(0,dp(geometry.core.x)-mapLeft),Math.max(0,dp(geometry.core.y)-mapTop),Math.max(0,dp(geometry.map.right())-dp(geometry.core.right())),Math.max(0,dp(geometry.map.bottom())-dp(geometry.core.bottom())));int[]sides=new int[]{geometry.sideLeft,geometry.sideRight,geometry.sideTop,geometry.sideBottom};ExtendedSides listener=sidesListener;if(listener!=null&&!Arrays.equals(sides,reportedSides)){reportedSides=sides;post(()->listener.changed(sides[0],sides[1],sides[2],sides[3]));}}
    /**
     * In portrait only, a strip running from 8 dp above the bottom inset down to the bottom edge
     * is painted in a darker shade of the tone. Its saturation is raised by 0.08, capped at 1, and
     * its brightness is scaled by 0.7.
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(!landscape){Paint paint=new Paint();paint.setColor(KoloControlArtwork.tone(new KoloShellTone(tone.hue,Math.min(1,tone.saturation+.08),tone.brightness*.7)));canvas.drawRect(0,Math.max(0,getHeight()-bottom-dp(8)),getWidth(),getHeight(),paint);}}
}
