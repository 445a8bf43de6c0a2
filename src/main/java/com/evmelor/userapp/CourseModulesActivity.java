/*
 * Shows the learner's assigned course syllabus as a vertical timeline of module cards, with a
 * progress summary and controls to mark modules completed and to submit module feedback. The page
 * is fetched from course_modules.php on a background thread by load, and render then builds the
 * views on the UI thread from the returned "data" object. Completion toggles and feedback saves
 * post to the same endpoint and then call load again, so every change rebuilds the whole list from
 * server state. The expandFeedbackModuleId field links a successful post to the next render, so
 * the matching card is rebuilt with its feedback panel already open.
 */
package com.evmelor.userapp;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class CourseModulesActivity extends BaseActivity {
    private LinearLayout body;
    private ProgressBar progress;
    /**
     * Written by worker threads after a successful post and read by moduleCard on the next render.
     * It is never cleared, so the panel stays open across later reloads until another module is
     * posted. Zero acts as "none" only while no module has id 0.
     */
    private int expandFeedbackModuleId = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root=Ui.page(this,"Course Modules","Your assigned syllabus and completion",0);
        progress=Ui.progress(this);
        root.addView(progress);
        // body is the container that load and render clear and refill; the progress bar stays
        // above it in root.
        body=new LinearLayout(this); body.setOrientation(LinearLayout.VERTICAL); root.addView(body);
    }
    /**
     * Runs after onCreate and on every return to the screen, so the list is refetched each time;
     * load needs both body and progress to exist.
     */
    @Override protected void onResume() { super.onResume(); if(body!=null) load(); }

    private void load(){
        progress.setVisibility(View.VISIBLE);
        // Clears the old cards at once so only the spinner shows while the request is in flight.
        body.removeAllViews();
        new Thread(()->{
            // getJSONObject throws if "data" is absent, which sends that case to the catch branch
            // like a network failure.
            try{JSONObject payload=ApiClient.json(this,"GET","course_modules.php",null).getJSONObject("data"); runOnUiThread(()->render(payload));}
            catch(Exception error){runOnUiThread(()->{progress.setVisibility(View.GONE);handleError(error);});}
        }).start();
    }

    private void render(JSONObject data){
        progress.setVisibility(View.GONE);
        // Clearing again here means that when two loads overlap, the render that finishes last
        // replaces the other's output instead of adding to it.
        body.removeAllViews();
        // A missing "assigned" flag counts as false and shows the not-assigned state without a
        // summary.
        if(!data.optBoolean("assigned",false)){
            body.addView(Ui.emptyState(this,"◇","Course Category Not Assigned",data.optString("message","The administrator must assign an active Course Category before the syllabus can be displayed."),Ui.ORANGE));
            return;
        }
        renderSummary(data);
        JSONArray modules=data.optJSONArray("modules");
        // The summary cards are already added, so an empty module list still shows the zero counts
        // above this message.
        if(modules==null||modules.length()==0){body.addView(Ui.emptyState(this,"□","No modules available","The administrator has not published modules for your assigned category yet.",Ui.PURPLE));return;}
        // Entries that are not JSON objects are skipped rather than failing the whole render.
        for(int i=0;i<modules.length();i++){JSONObject module=modules.optJSONObject(i); if(module!=null) body.addView(moduleCard(module));}
    }

    private void renderSummary(JSONObject data){
        LinearLayout note=Ui.card(this);
        TextView noteLabel=Ui.text(this,"YOUR LEARNING PATH",8,ThemePrefs.accent(this),true); noteLabel.setLetterSpacing(0.11f); note.addView(noteLabel);
        TextView info=Ui.text(this,"Only your assigned syllabus is displayed. Complete each lesson and share module-wise feedback.",12,ThemePrefs.muted(this),false); info.setPadding(0,Ui.dp(this,7),0,0); note.addView(info);
        body.addView(note);

        LinearLayout summary=Ui.card(this);
        LinearLayout top=new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL); top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout title=new LinearLayout(this); title.setOrientation(LinearLayout.VERTICAL);
        TextView categoryLabel=Ui.text(this,"COURSE PROGRESS",8,ThemePrefs.accent(this),true); categoryLabel.setLetterSpacing(0.11f); title.addView(categoryLabel);
        TextView categoryTitle=Ui.text(this,data.optString("category_name","Course"),19,ThemePrefs.text(this),true); categoryTitle.setPadding(0,Ui.dp(this,5),0,0); title.addView(categoryTitle);
        String duration=data.optString("duration"); if(!duration.isEmpty()){TextView d=Ui.text(this,duration,11,ThemePrefs.muted(this),false); d.setPadding(0,Ui.dp(this,3),0,0); title.addView(d);}
        top.addView(title,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        // The chip turns green at 100 percent or more; for example, 100 gives green and 99 keeps
        // the theme accent.
        top.addView(Ui.chip(this,data.optInt("completion_percent",0)+"%",data.optInt("completion_percent",0)>=100?Ui.GREEN:ThemePrefs.accent(this)));
        summary.addView(top);
        LinearLayout stats=new LinearLayout(this); stats.setOrientation(LinearLayout.HORIZONTAL); stats.setPadding(0,Ui.dp(this,10),0,0);
        // Counts come straight from the server, for example completed_modules 3 and total_modules
        // 8 give "3/8 Completed".
        TextView completed=Ui.chip(this,data.optInt("completed_modules",0)+"/"+data.optInt("total_modules",0)+" Completed",Ui.GREEN); TextView feedback=Ui.chip(this,data.optInt("feedback_modules",0)+"/"+data.optInt("total_modules",0)+" Feedback",Ui.PURPLE); stats.addView(completed); LinearLayout.LayoutParams fp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT); fp.setMargins(Ui.dp(this,7),0,0,0); stats.addView(feedback,fp); summary.addView(stats);
        // The meter uses the same 100-percent colour rule as the chip and is drawn 6dp tall across
        // the full width.
        LinearLayout meter=Ui.progressMeter(this,data.optInt("completion_percent",0),data.optInt("completion_percent",0)>=100?Ui.GREEN:ThemePrefs.accent(this)); LinearLayout.LayoutParams meterLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,Ui.dp(this,6)); meterLp.setMargins(0,Ui.dp(this,12),0,0); summary.addView(meter,meterLp);
        body.addView(summary);
    }

    /**
     * Builds one timeline row, with a rail on the left (a day node and a connector line) and the
     * module card filling the remaining width.
     */
    private LinearLayout moduleCard(JSONObject module){
        // A missing id gives 0, which equals the initial expandFeedbackModuleId.
        boolean completed=module.optBoolean("completed",false), hasFeedback=module.optBoolean("feedback_submitted",false); int moduleId=module.optInt("id");
        LinearLayout timeline=new LinearLayout(this); timeline.setOrientation(LinearLayout.HORIZONTAL); timeline.setGravity(Gravity.TOP); LinearLayout.LayoutParams timelineLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); timelineLp.setMargins(0,0,0,Ui.dp(this,2)); timeline.setLayoutParams(timelineLp);
        LinearLayout rail=new LinearLayout(this); rail.setOrientation(LinearLayout.VERTICAL); rail.setGravity(Gravity.CENTER_HORIZONTAL);
        // The node shows a check mark once the module is completed and otherwise shows its day
        // number, which defaults to 1.
        TextView node=Ui.text(this,completed?"✓":String.valueOf(module.optInt("day_number",1)),13,completed?Ui.GREEN:ThemePrefs.accent(this),true); node.setGravity(Gravity.CENTER); node.setBackground(completed?Ui.softTile(this,Ui.GREEN):Ui.outlineTile(this,ThemePrefs.accent(this))); rail.addView(node,new LinearLayout.LayoutParams(Ui.dp(this,44),Ui.dp(this,44)));
        // The connector has a fixed 175dp height, so it does not follow the card's actual height.
        View line=new View(this); line.setBackgroundColor(completed?Ui.semantic(this,Ui.GREEN):ThemePrefs.border(this)); LinearLayout.LayoutParams lineLp=new LinearLayout.LayoutParams(Ui.dp(this,2),Ui.dp(this,175)); lineLp.setMargins(0,Ui.dp(this,6),0,0); rail.addView(line,lineLp);
        timeline.addView(rail,new LinearLayout.LayoutParams(Ui.dp(this,55),LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout card=Ui.card(this);
        LinearLayout head=new LinearLayout(this); head.setOrientation(LinearLayout.HORIZONTAL); head.setGravity(Gravity.TOP);
        LinearLayout left=new LinearLayout(this); left.setOrientation(LinearLayout.VERTICAL);
        TextView moduleLabel=Ui.text(this,"LEARNING STEP  /  DAY "+module.optInt("day_number",1),8,Ui.BLUE,true); moduleLabel.setLetterSpacing(0.10f); left.addView(moduleLabel);
        TextView title=Ui.text(this,module.optString("module_title"),17,ThemePrefs.text(this),true); title.setPadding(0,Ui.dp(this,9),0,0); left.addView(title);
        head.addView(left,new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        String duration=module.optString("duration"); if(!duration.isEmpty()) head.addView(Ui.chip(this,"◷ "+duration,Ui.CYAN));
        card.addView(head);
        addModuleSection(card,"⚙  Hardware Module",module.optString("hardware_content"),Ui.BLUE);
        addModuleSection(card,"⌨  Software Module",module.optString("software_content"),Ui.PURPLE);
        addModuleSection(card,"🔧  Practical Session",module.optString("practical_content"),Ui.ORANGE);
        // The completion time is appended after " • " only when the server sends a non-blank
        // display value.
        TextView status=Ui.text(this,completed?("✓ Completed"+nonEmptyPrefix(module.optString("completed_at_display")," • ")):"Complete this lesson and update your status.",11,completed?Ui.GREEN:ThemePrefs.muted(this),completed); status.setPadding(0,Ui.dp(this,11),0,0); card.addView(status);
        // The listener captures the state from when the card was built and sends its inverse, so a
        // tap on a completed module asks the server to undo it.
        Button complete=Ui.button(this,completed?"✓ Completed — Undo":"○ Mark Completed",!completed); complete.setOnClickListener(v->toggleCompletion(moduleId,!completed)); card.addView(complete);

        // The feedback panel starts open only for the module last completed or reviewed.
        Button feedbackToggle=Ui.button(this,hasFeedback?"✓ Module Feedback • Submitted":"♡ Module Feedback",false); card.addView(feedbackToggle);
        LinearLayout feedbackPanel=buildFeedbackPanel(module); boolean shouldExpand=expandFeedbackModuleId==moduleId; feedbackPanel.setVisibility(shouldExpand?View.VISIBLE:View.GONE);
        // This toggle changes only the view; the next load rebuilds the panel by the
        // expandFeedbackModuleId rule.
        feedbackToggle.setOnClickListener(v->feedbackPanel.setVisibility(feedbackPanel.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        card.addView(feedbackPanel);
        LinearLayout.LayoutParams cardLp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1); cardLp.setMargins(Ui.dp(this,5),0,0,Ui.dp(this,10)); timeline.addView(card,cardLp);
        return timeline;
    }

    /**
     * Each section is an outlined box in its accent colour. Null or blank content shows "No
     * content added.", and other text is trimmed.
     */
    private void addModuleSection(LinearLayout card,String heading,String content,int accent){
        LinearLayout box=new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setPadding(Ui.dp(this,12),Ui.dp(this,11),Ui.dp(this,12),Ui.dp(this,11)); box.setBackground(Ui.outlineTile(this,accent));
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); lp.setMargins(0,Ui.dp(this,9),0,0); box.setLayoutParams(lp);
        box.addView(Ui.text(this,heading,13,accent,true));
        TextView text=Ui.text(this,content==null||content.trim().isEmpty()?"No content added.":content.trim(),12,ThemePrefs.text(this),false); text.setPadding(0,Ui.dp(this,6),0,0); box.addView(text);
        card.addView(box);
    }

    private LinearLayout buildFeedbackPanel(JSONObject module){
        LinearLayout panel=new LinearLayout(this); panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(0,Ui.dp(this,7),0,0);
        // Spinners are prefilled from saved feedback, defaulting to a rating of 5 and "Moderate"
        // when the fields are absent.
        Spinner overall=ratingSpinner(module.optInt("overall_rating",5)); Spinner understanding=ratingSpinner(module.optInt("understanding_rating",5)); Spinner practical=ratingSpinner(module.optInt("practical_rating",5)); Spinner difficulty=difficultySpinner(module.optString("difficulty_level","Moderate"));
        EditText feedback=Ui.input(this,"What did you understand? What was useful?",true); feedback.setText(module.optString("feedback_text")); EditText suggestion=Ui.input(this,"Optional suggestion to improve this module",true); suggestion.setText(module.optString("suggestion_text"));
        panel.addView(Ui.label(this,"Overall Rating")); panel.addView(overall); panel.addView(Ui.label(this,"Understanding")); panel.addView(understanding); panel.addView(Ui.label(this,"Practical Usefulness")); panel.addView(practical); panel.addView(Ui.label(this,"Difficulty Level")); panel.addView(difficulty); panel.addView(Ui.label(this,"Your Feedback *")); panel.addView(feedback); panel.addView(Ui.label(this,"Suggestion for Improvement")); panel.addView(suggestion);
        if(module.optBoolean("feedback_submitted",false)){TextView saved=Ui.text(this,"Submitted "+module.optString("feedback_submitted_at_display"),10,Ui.GREEN,true); saved.setPadding(0,Ui.dp(this,7),0,0); panel.addView(saved);}
        Button submit=Ui.button(this,module.optBoolean("feedback_submitted",false)?"Update Feedback":"Submit Feedback",true);
        // Values are read from the widgets when the button is tapped, not when the panel is built,
        // so edits made before submitting are included.
        submit.setOnClickListener(v->saveFeedback(module.optInt("id"),ratingValue(overall),ratingValue(understanding),ratingValue(practical),String.valueOf(difficulty.getSelectedItem()),feedback.getText().toString().trim(),suggestion.getText().toString().trim()));
        panel.addView(submit); return panel;
    }

    /**
     * Labels run from 5 down to 1, so the index is 5 minus the rating, clamped to 0..4. For
     * example, a rating of 4 gives index 1, and out-of-range values such as 0 or 7 land on 1 star
     * or 5 stars.
     */
    private Spinner ratingSpinner(int selected){String[] values={"5 / 5 ★★★★★","4 / 5 ★★★★","3 / 5 ★★★","2 / 5 ★★","1 / 5 ★"}; Spinner spinner=new Spinner(this); spinner.setAdapter(Ui.spinnerAdapter(this,values)); Ui.styleSpinner(this,spinner); int index=Math.max(0,Math.min(4,5-selected)); spinner.setSelection(index); return spinner;}
    /**
     * Any value other than "Easy" or "Difficult", including an empty one, selects "Moderate".
     */
    private Spinner difficultySpinner(String selected){String[] values={"Easy","Moderate","Difficult"}; Spinner spinner=new Spinner(this); spinner.setAdapter(Ui.spinnerAdapter(this,values)); Ui.styleSpinner(this,spinner); int index="Easy".equals(selected)?0:("Difficult".equals(selected)?2:1); spinner.setSelection(index); return spinner;}
    /**
     * The first character of each label is the rating digit, so "3 / 5 ★★★" gives 3. If there is
     * no selection, the text is "null", parsing fails and 5 is returned.
     */
    private int ratingValue(Spinner spinner){String text=String.valueOf(spinner.getSelectedItem()); try{return Integer.parseInt(text.substring(0,1));}catch(Exception e){return 5;}}
    /**
     * Whitespace-only values count as empty, so no dangling separator is produced.
     */
    private String nonEmptyPrefix(String value,String prefix){return value==null||value.trim().isEmpty()?"":prefix+value.trim();}

    /**
     * completed is the state to set, not the current one. Only marking a module complete makes its
     * feedback panel open after the reload; an undo leaves the field unchanged.
     */
    private void toggleCompletion(int moduleId,boolean completed){
        new Thread(()->{
            try{
                JSONObject body=new JSONObject(); body.put("action","toggle_completion"); body.put("module_id",moduleId); body.put("completed",completed);
                JSONObject response=ApiClient.json(this,"POST","course_modules.php",body); if(completed) expandFeedbackModuleId=moduleId;
                // The toast uses the server's message when present, and the reload then redraws
                // every card from server state.
                runOnUiThread(()->{toast(response.optString("message",completed?"Module marked completed.":"Module moved to pending."));load();});
            }catch(Exception error){runOnUiThread(()->handleError(error));}
        }).start();
    }

    private void saveFeedback(int moduleId,int overall,int understanding,int practical,String difficulty,String feedback,String suggestion){
        // Validation runs on the UI thread before any request. The caller has already trimmed the
        // text, so whitespace-only feedback is rejected too.
        if(feedback.isEmpty()){toast("Please enter your module feedback.");return;}
        new Thread(()->{
            try{
                JSONObject body=new JSONObject(); body.put("action","save_feedback"); body.put("module_id",moduleId); body.put("overall_rating",overall); body.put("understanding_rating",understanding); body.put("practical_rating",practical); body.put("difficulty_level",difficulty); body.put("feedback_text",feedback); body.put("suggestion_text",suggestion);
                // Set only after the post succeeds, so a failed save does not change which panel
                // opens on the next load.
                JSONObject response=ApiClient.json(this,"POST","course_modules.php",body); expandFeedbackModuleId=moduleId;
                runOnUiThread(()->{toast(response.optString("message","Feedback saved."));load();});
            }catch(Exception error){runOnUiThread(()->handleError(error));}
        }).start();
    }
}
