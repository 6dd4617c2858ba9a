/*
 * Adds a cross-region trade section to an in-game menu: a header, one button per peer the host
 * reports, and a short note. Nothing is added to the menu when there are no peers.
 */
package gg.almerel.android;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

final class GameMenuTravel {
	private GameMenuTravel() {}

	static void add(
			ProfileGameActivity activity,
			ProfileGameHost host,
			LinearLayout menu,
			AlertDialog dialog) {
		// The pending ferry request is cleared every time the menu is built, whether or not peers
		// exist.
		RegionFerryFlow.clearRequest();
		// 16 dp converted to pixels; headers and the note use half of it as vertical padding.
		int padding = Math.round(activity.getResources().getDisplayMetrics().density * 16);
		List<CrossRegionTrade.Peer> peers = host.crossRegionTradePeers();
		if (!peers.isEmpty()) {
			header(menu, "Trade with another region", padding);
			for (CrossRegionTrade.Peer peer : peers) {
				button(menu, peer.name + " · " + peer.region, () -> {
					// The dialog is dismissed and host.menu is called with false before the trade
					// starts for this peer's id.
					dialog.dismiss();
					host.menu(activity, false);
					host.startCrossRegionTrade(activity, peer.id);
				});
			}
			detail(
					menu,
					"Online players in another region. Their Pokémon arrive translated for your game, and every change is shown before you send.",
					padding);
		}
	}

	private static void header(LinearLayout menu, String text, int padding) {
		TextView view = new TextView(menu.getContext());
		view.setText(text);
		// -1 is 0xFFFFFFFF, opaque white; the note text uses the same white with alpha 0xB3, about
		// 70%.
		view.setTextColor(-1);
		view.setTextSize(14);
		view.setPadding(0, padding / 2, 0, 0);
		menu.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private static void detail(LinearLayout menu, String text, int padding) {
		TextView view = new TextView(menu.getContext());
		view.setText(text);
		view.setTextColor(0xB3FFFFFF);
		view.setTextSize(12);
		view.setPadding(0, 0, 0, padding / 2);
		menu.addView(view, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	private static void button(LinearLayout menu, String text, Runnable action) {
		Button button = new Button(menu.getContext());
		button.setText(text);
		button.setAllCaps(false);
		button.setOnClickListener(view -> action.run());
		menu.addView(button, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
}
