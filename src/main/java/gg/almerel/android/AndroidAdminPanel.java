/*
 * Shows a scrollable admin dialog whose contents are rebuilt from scratch on every render() call,
 * using the controller's busy flag, message, player list, next-page cursor, pending request,
 * supported commands and audit lines. The selected player, scope, reason, announcement text and
 * shutdown delay are kept in panel fields, so they survive each rebuild. Text watchers and spinner
 * listeners copy the user's edits into those fields. Moderation commands pass through a
 * confirmation dialog before the controller is called. show() renders before the dialog opens and
 * then asks for the roster; any dismissal runs the callback given to the constructor.
 */
package gg.almerel.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/** Native administration controls. */
final class AndroidAdminPanel {
    private final Activity activity; private final AndroidAdminController model;
    private final LinearLayout body; private final AlertDialog dialog;
    /**
     * Only these fields carry the user's edits from one rebuild to the next; wholeAccount starts
     * true, so the scope spinner first shows index 0.
     */
    private AdminProtocol.Player selected; private boolean wholeAccount=true; private String reason="";
    private String announcement=""; private int shutdownMinutes;

    AndroidAdminPanel(Activity activity, AndroidAdminController model, Runnable dismissed){
        this.activity=activity; this.model=model; body=new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp to pixels, e.g. a density of 2.0 gives 32px on every side.
        int padding=(int)(16*activity.getResources().getDisplayMetrics().density); body.setPadding(padding,padding,padding,padding);
        ScrollView scroll=new ScrollView(activity); scroll.addView(body);
        // The Done listener is empty because AlertDialog closes itself on a button press, which
        // still fires the dismiss listener below.
        dialog=new AlertDialog.Builder(activity).setTitle("Admin Controls").setView(scroll).setNegativeButton("Done", (d,w)->{}).create();
        dialog.setOnDismissListener(d->dismissed.run());
    }
    /**
     * Rendering before show() means the dialog opens with content, and the roster request follows
     * once it is visible.
     */
    void show(){ if(!model.eligible()) return; render(); dialog.show(); model.roster(false); }
    void dismiss(){ dialog.dismiss(); }
    void render(){
        // Losing eligibility while the dialog is open closes it instead of drawing controls.
        if(!model.eligible()){ dialog.dismiss(); return; }
        // Every view is discarded here; the EditTexts and spinners below are refilled from the
        // fields, which is what keeps typed text across rebuilds.
        body.removeAllViews();
        if(model.busy()) body.addView(new ProgressBar(activity));
        if(!model.message.isEmpty()) text(model.message);
        action("Refresh Players", ()->model.roster(false), !model.busy());
        // Choosing a player clears the old reason and re-renders to show the management section;
        // player buttons stay disabled while busy or while a request awaits confirmation.
        for(AdminProtocol.Player player:model.players) action(player.name+" · "+player.region+(player.banned?" · Banned":"")+(player.muted?" · Muted":""),()->{
            selected=player; reason=""; render();
        },!model.busy()&&model.pending==null);
        if(model.next!=null) action("Load More", ()->model.roster(true), !model.busy());
        if(selected!=null){
            text("Manage "+selected.name); Spinner scope=new Spinner(activity);
            ArrayAdapter<String> options=new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,new String[]{"Account — all characters","Only this character"});
            // Index 0 means the whole account, and index 1 means one character, matching the
            // listener's i==0 test.
            scope.setAdapter(options); scope.setSelection(wholeAccount?0:1); scope.setEnabled(!model.busy()&&model.pending==null); body.addView(scope);
            scope.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){wholeAccount=i==0;}public void onNothingSelected(AdapterView<?>p){}});
            // LengthFilter enforces the 280-character upper limit from the hint; the non-empty
            // rule is checked in confirm().
            EditText edit=new EditText(activity); edit.setHint("Reason (required, 1–280 characters)"); edit.setText(reason); edit.setTextColor(Color.WHITE); edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE); edit.setMaxLines(4); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)}); body.addView(edit);
            edit.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int after){}public void onTextChanged(CharSequence s,int a,int before,int count){reason=s.toString();}public void afterTextChanged(Editable s){}});
            // Only commands the controller supports get a button, and the label capitalises the
            // first letter, e.g. "unmute" becomes "Unmute".
            for(String command:new String[]{"ban","unban","mute","unmute"}) if(model.supports(command)) action(Character.toUpperCase(command.charAt(0))+command.substring(1), ()->confirm(command), !model.busy()&&model.pending==null);
        }
        if(model.supports("announce")){
            text("Server announcement — players see only this text, from “Kolo”.");
            EditText message=new EditText(activity); message.setHint("Message to every region"); message.setText(announcement); message.setTextColor(Color.WHITE); message.setMaxLines(4); message.setFilters(new InputFilter[]{new InputFilter.LengthFilter(280)}); body.addView(message);
            message.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int c,int after){}public void onTextChanged(CharSequence s,int a,int b,int c){announcement=s.toString();}public void afterTextChanged(Editable s){}});
            // minutes and the label array are parallel by index, so the spinner position i maps
            // directly to minutes[i].
            int[] minutes={0,5,10,15,30,60}; Spinner when=new Spinner(activity); when.setAdapter(new ArrayAdapter<>(activity,android.R.layout.simple_spinner_dropdown_item,new String[]{"No shutdown","Shut down in 5 min","Shut down in 10 min","Shut down in 15 min","Shut down in 30 min","Shut down in 60 min"}));
            // Restores the previous choice by finding shutdownMinutes in the array; the starting
            // value 0 matches index 0.
            for(int i=0;i<minutes.length;i++) if(minutes[i]==shutdownMinutes) when.setSelection(i); body.addView(when);
            when.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){public void onItemSelected(AdapterView<?>p,View v,int i,long id){shutdownMinutes=minutes[i];}public void onNothingSelected(AdapterView<?>p){}});
            // Whitespace-only text sends nothing. Minutes are converted to seconds (15 becomes
            // 900), and the stored text is cleared once it is sent.
            action("Send Announcement", ()->{if(!announcement.trim().isEmpty()){model.announce(announcement,shutdownMinutes*60,false); announcement="";}}, !model.busy());
            action("Cancel Maintenance Countdown", ()->model.announce("",0,true), !model.busy());
        }
        if(model.pending!=null){ text("Unconfirmed request"); action("Retry Same Request", model::retry, !model.busy()); action("Close Request", model::discardPending, !model.busy()); }
        if(model.supports("audit")){ action("Refresh Private Audit", model::audit, !model.busy()); for(String entry:model.audit)text(entry); }
    }
    /**
     * The target, scope and reason are copied into locals, so changes made while the confirmation
     * is open do not change the request that gets sent.
     */
    private void confirm(String command){ if(reason.trim().isEmpty()){Toast.makeText(activity,"Enter a reason first.",Toast.LENGTH_SHORT).show(); return;} AdminProtocol.Player target=selected; boolean all=wholeAccount; String why=reason;
        new AlertDialog.Builder(activity).setTitle(command+" "+target.name+"?").setMessage(all?"This affects every character on this account. The reason is recorded in the private audit.":"This affects only this character. The reason is recorded in the private audit.").setNegativeButton("Cancel",null).setPositiveButton("Confirm",(d,w)->model.moderate(command,target,all,why)).show(); }
    private void text(String value){TextView v=new TextView(activity);v.setText(value);v.setTextColor(Color.WHITE);v.setPadding(0,12,0,8);body.addView(v);}
    private void action(String title, Runnable run, boolean enabled){Button button=new Button(activity);button.setText(title);button.setAllCaps(false);button.setEnabled(enabled);button.setOnClickListener(v->run.run());body.addView(button,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));}
}
