/*
 * Fetches user polls from the server at startup and, unless the showpolls preference is off, shows
 * them one after another in a non-cancelable dialog. run, on the startup thread, posts a
 * PollDialog to the activity and waits on that object's monitor. The dialog's button listener
 * notifies it once the last poll is done or the user picks Later. Each answer is sent to the
 * server on a background thread as it is given.
 */
package com.eldatia.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;

public class PollDialogs extends StartupChecks.StartupCheck {
   private static class Poll {
      int qid;
      String question;
      Answer[] answers;

      public Poll(int qid, String question) {
         this.qid = qid;
         this.question = question;
      }
   }

   private static class Answer {
      int aid;
      String answer;

      public Answer(int aid, String answer) {
         this.answer = answer;
         this.aid = aid;
      }
   }

   private static class PollDialog implements Runnable {
      private View rootView;
      private EldaTiaActivity app;
      private Poll[] polls;
      /**
       * This is -1 until the first loadNextPoll, then the index of the poll on screen.
       */
      private int pollIndex = -1;
      private AlertDialog dialog;
      private Button btnSubmit;

      public PollDialog(EldaTiaActivity app, Poll[] polls) {
         this.app = app;
         this.polls = polls;
      }

      public void run() {
         rootView = ((LayoutInflater)app.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                     R.layout.poll, null);
         dialog = new AlertDialog.Builder(app).setView(rootView).setCancelable(false)
                     .setNegativeButton("Later", null).setNeutralButton("Submit", null).setPositiveButton(
                                 "Comment", null).create();
         loadNextPoll();
         dialog.show();
         // Listeners are attached after show because the buttons exist only then. Setting them
         // directly keeps a click from dismissing the dialog, so it can advance in place. BUTTON1
         // is Comment, BUTTON2 Later and BUTTON3 Submit.
         dialog.getButton(DialogInterface.BUTTON2).setOnClickListener(actionListener);
         dialog.getButton(DialogInterface.BUTTON1).setOnClickListener(actionListener);
         btnSubmit = dialog.getButton(DialogInterface.BUTTON3);
         btnSubmit.setOnClickListener(actionListener);
         btnSubmit.setEnabled(false);
      }

      /**
       * Returns false once the last poll has been shown. The first call comes from run before
       * show, while btnSubmit is still null, hence the null checks.
       */
      private boolean loadNextPoll() {
         if (pollIndex >= polls.length - 1)
            return false;
         pollIndex++;
         Poll poll = polls[pollIndex];
         ((TextView)rootView.findViewById(R.id.question)).setText(poll.question);
         RadioGroup rg = (RadioGroup)rootView.findViewById(R.id.answers);
         rg.removeAllViews();
         for (int i = 0; i < poll.answers.length; i++) {
            RadioButton rb = new RadioButton(app);
            rb.setText(poll.answers[i].answer);
            rb.setTag(poll.answers[i].aid);
            // Appends each radio button at full width and wrapped height.
            rg.addView(rb, -1, -2);
            rb.setOnCheckedChangeListener(checkListener);
         }
         if (btnSubmit != null)
            btnSubmit.setEnabled(false);
         // With three polls the second reads "User poll 2 of 3"; a single poll gets just "User
         // poll".
         dialog.setTitle("User poll"
                     + (polls.length == 1 ? "" : (" " + (pollIndex + 1) + " of " + polls.length)));
         return true;
      }

      private OnCheckedChangeListener checkListener = new OnCheckedChangeListener() {
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (btnSubmit != null)
               btnSubmit.setEnabled(true);
         }
      };

      private OnClickListener actionListener = new OnClickListener() {
         public void onClick(View v) {
            // Submit and Comment both send the current answer and advance; Comment also opens a
            // support message tagged with the poll id. Later skips every remaining poll without
            // sending anything.
            boolean comment = v.equals(dialog.getButton(DialogInterface.BUTTON1));
            boolean close = v.equals(dialog.getButton(DialogInterface.BUTTON2));
            if (!close) {
               // Comment is never disabled, so this can send 0 when no answer is checked.
               submitAnswer(polls[pollIndex].qid, getAnswerId());
               if (comment) {
                  app.contactSupport("[EldaTia Poll " + polls[pollIndex].qid + "]",
                              polls[pollIndex].question, false);
               }
            }
            if (close || !loadNextPoll()) {
               dialog.dismiss();
               // wake the startup thread waiting on this dialog
               synchronized (PollDialog.this) {
                  PollDialog.this.notify();
               }
            }
         }
      };

      private int getAnswerId() {
         RadioGroup rg = (RadioGroup)rootView.findViewById(R.id.answers);
         for (int i = 0; i < rg.getChildCount(); i++) {
            RadioButton button = (RadioButton)rg.getChildAt(i);
            if (button.isChecked()) {
               // The tag holds the answer id, boxed by setTag in loadNextPoll.
               int aid = (Integer)button.getTag();
               return aid;
            }
         }
         return 0;
      }

      private void submitAnswer(final int qid, final int aid) {
         BaseActivity.backgroundTaskImmediate(new Thread("Poll Submit Answer Thread") {
            public void run() {
               String url = BaseActivity.getEldaTiaFullUrl("/ss/rs/answer.php?qid=" + qid + "&aid="
                           + aid);
               FlightPlan.fetchURL(url, null);
            }
         });
      }
   }

   /**
    * Parses lines of the form kind,id,text: a q line starts a new poll and an a line adds an
    * answer to the current one. Splitting with a limit of 3 keeps commas in the text, so "q,7,Day,
    * or night?" gives id 7 and the question "Day, or night?". Answers before the first question
    * and lines with fewer than three fields are dropped. A non-numeric id discards everything and
    * returns null, as does an empty result.
    */
   private static Poll[] getPolls() {
      ArrayList<Poll> polls = new ArrayList<Poll>();
      Poll poll = null;
      ArrayList<Answer> answerList = null;
      String url = BaseActivity.getEldaTiaFullUrl("/ss/rs/polls.php");
      String[] pdata = FlightPlan.fetchURLA(url, null);
      if (pdata == null)
         return null;
      try {
         if (pdata != null && pdata.length > 0) {
            for (int i = 0; i < pdata.length; i++) {
               String[] parts = pdata[i].split(",", 3);
               if (parts.length == 3) {
                  if (parts[0].equals("q")) {
                     if (poll != null) {
                        // A poll is stored only when the next question starts or the input ends,
                        // and at that point its answers are fixed.
                        poll.answers = answerList.toArray(new Answer[answerList.size()]);
                        polls.add(poll);
                     }
                     poll = new Poll(Integer.parseInt(parts[1]), parts[2]);
                     answerList = new ArrayList<Answer>();
                  }
                  else if (parts[0].equals("a")) {
                     if (answerList != null)
                        answerList.add(new Answer(Integer.parseInt(parts[1]), parts[2]));
                  }
               }
            }
            if (poll != null) {
               poll.answers = answerList.toArray(new Answer[answerList.size()]);
               polls.add(poll);
            }
         }
      }
      catch (Exception e) {
         return null;
      }
      return polls.size() > 0 ? polls.toArray(new Poll[polls.size()]) : null;
   }

   public PollDialogs(EldaTiaActivity app) {
      super(app);
   }

   public void run() {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fullActivity);
      if (!prefs.getBoolean("showpolls", true))
         return;
      Poll[] polls = getPolls();
      if (polls != null) {
         Runnable pollDialog = new PollDialog(fullActivity, polls);
         fullActivity.post(pollDialog);
         try {
            // Blocks this startup check until the dialog's listener calls notify on the same
            // object.
            synchronized (pollDialog) {
               pollDialog.wait();
            }
         }
         catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }
}
