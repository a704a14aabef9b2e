/*
 * Serves the commands a web page in the exam screen sends to native code, and answers each one by
 * building a JavaScript call to the page's callback. The page's commands enter through public
 * methods that read a JSONObject and a callback name. Most replies are not run directly: they are
 * posted as message 16 to the activity's poll handler, which runs the script. Server work goes
 * through one AsyncRequest at a time: a request type number is chosen here, onRequest maps it to
 * an ApiClient call, and onSuccess sends the result to a matching handle method. Navigation,
 * answer saving, prompts and timers share the MtsForm singleton, and the pending prompt and dialog
 * fields carry state from one page command to the next.
 */
package com.telvolin.mtsonline;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.telvolin.assessment.R;
import com.telvolin.mtsonline.database.DatabaseHelper;
import com.telvolin.mtsonline.database.StateDataBaseHelper;
import com.telvolin.mtsonline.database.TestonlineDatabase;
import com.telvolin.mtsonline.model.Answer;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.network.ApiClient;
import com.telvolin.mtsonline.network.ApiResult;
import com.telvolin.mtsonline.network.AsyncRequest;
import com.telvolin.mtsonline.network.RequestListener;
import com.telvolin.mtsonline.paper.DialogMessage;
import com.telvolin.mtsonline.paper.FormLoadListener;
import com.telvolin.mtsonline.paper.FormManager;
import com.telvolin.mtsonline.paper.Item;
import com.telvolin.mtsonline.paper.ItemGroup;
import com.telvolin.mtsonline.paper.LoadListener;
import com.telvolin.mtsonline.paper.MtsForm;
import com.telvolin.mtsonline.paper.PageUrls;
import com.telvolin.mtsonline.paper.Part;
import com.telvolin.mtsonline.paper.Prompt;
import com.telvolin.mtsonline.paper.Question;
import com.telvolin.mtsonline.paper.QuestionGroup;
import com.telvolin.mtsonline.paper.Section;
import com.telvolin.mtsonline.ui.BaseActivity;
import com.telvolin.mtsonline.ui.WebActivity;
import com.telvolin.mtsonline.util.AudioPlayer;
import com.telvolin.mtsonline.util.Base64Codec;
import com.telvolin.mtsonline.util.FileLog;
import com.telvolin.mtsonline.util.FileUtils;
import com.telvolin.mtsonline.util.NetworkUtil;
import com.telvolin.mtsonline.util.PrefUtil;
import com.telvolin.mtsonline.audio.AudioRecorder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebCommandHandler
		implements FormLoadListener, MtsForm.TimeoutCallback, RequestListener {

	static final String TAG = WebCommandHandler.class.getSimpleName();
	private WebActivity activity;
	CustomApplication app;
	/**
	 * Chooses where media and recordings live: when true, paths come from FileUtils answer and
	 * item helpers, otherwise from the MtsForm item files and the responses directory.
	 */
	private boolean local = false;
	/**
	 * Unanswered counts, recomputed by sendPromptMessages and put into dialog text by buildDialog;
	 * a dialog built before any prompt pass shows zero.
	 */
	int noResponseItems = 0;
	int noResponseQuestions = 0;
	/**
	 * Dialogs still waiting to be shown; each step shows only the first one, removes it and leaves
	 * the rest for flushPending or sendPendingMessages.
	 */
	List<DialogMessage> pendingMessages;
	/**
	 * The command that was stopped by a prompt, kept so flushPending can replay it once every
	 * pending dialog has been shown.
	 */
	PendingCommand pendingPrompt;
	/**
	 * The one AsyncRequest in use; resetTask replaces it before each server call, and its type
	 * number picks the branch in onRequest and onSuccess.
	 */
	AsyncRequest task;
	
	JavaScriptInterface jsInterface;
	/**
	 * In-memory copy of page key/value storage; while a candidate is signed in it is also written
	 * to the DatabaseHelper key/value store.
	 */
	HashMap<String,String> storage = new HashMap<String,String>();
	
	/**
	 * Read by handleScoreResult to address its reply; no method in this class assigns these two
	 * fields.
	 */
	private String lastCommand;
	private String lastCallback;
	
	/**
	 * Makes a fresh request object for each server call. The old task's listener is cleared first,
	 * so an earlier request no longer reports to this handler and only the newest call reaches
	 * onSuccess or onRequestError.
	 */
	private void resetTask()
	{
		if(task!=null)
		{
            task.setListener(null);
		}
		task = new AsyncRequest();
		task.setContext(activity);
        task.setListener(this);		
	}

	public void setLocal(boolean isLocal) {
		local = isLocal;
	}

	public void setActivity(BaseActivity baseActivity) {
		activity = (WebActivity) baseActivity;
	}

	public void setApp(CustomApplication application) {
		app = application;
	}

	/**
	 * Starts a login request: task type 0 makes onRequest call api.login with the session code and
	 * this candidate number, and onSuccess passes the result to handleSignInResult.
	 */
	public void signIn(final String candidateNumber, final String callback) {
		// The callback name is stored as the skin in PageUrls; handleSignInResult reads it back to
		// address the page's "signin" callback when a login fails.
		PageUrls.getInstance().setSkin(callback);
		try
		{
			resetTask();
			task.setType(0);
			task.start(new Object[] { candidateNumber });
			activity.showLoading();
		}
		catch (Exception ex) {
			// If the request cannot be started, message 5 is posted and the loading indicator
			// shown just before is not hidden by onSuccess.
			activity.getPollHandler().obtainMessage(5)
					.sendToTarget();
		}
	}

	/**
	 * getString throws JSONException when candidateNumber is missing, so no request is started for
	 * such a command.
	 */
	public void handleSignIn(String command, JSONObject json, String callback)
			throws JSONException {
		final String candidateNumber = json.getString("candidateNumber");
		signIn(candidateNumber, callback);
	}

	/**
	 * Task type 1 confirms the signed-in candidate with a true flag; onSuccess then runs
	 * handleFormResult without the live reload. Failures to start are swallowed, so the page gets
	 * no reply either way.
	 */
	public void confirmCandidate() {
		try
		{
			resetTask();
			task.setType(1);
			task.start(new Object[] { true });		
			activity.getPollHandler().obtainMessage(4)
				.sendToTarget();
		}
		catch(Exception ex)
		{
			
		}
	}

	public void handleSignInCorrect(String command, JSONObject json,
			String callback) {
		confirmCandidate();
	}

	/**
	 * Task type 2 sends the same confirmation call with false, and onSuccess routes its result to
	 * handleLogout, which returns the app to the login state.
	 */
	public void rejectCandidate() {
		try
		{
			resetTask();
			task.setType(2);
			task.start(new Object[] { false });			
			activity.getPollHandler().obtainMessage(4)
				.sendToTarget();
		}
		catch(Exception ex)
		{
			
		}
		
	}

	public void handleSignInIncorrect(String command, JSONObject json, String callback) {
		rejectCandidate();
	}

	/**
	 * Copies the session candidate's fields into {"success":1,"data":{...}} and posts it as
	 * message 16; testTime comes from Session.formatTime rather than from the candidate.
	 */
	public void getCandidateInfo(String command, String callback)
			throws JSONException {
		Candidate candidate = Session.getInstance().getCandidate();
		JSONObject json = new JSONObject();
	 
		json.put("success", 1);
		JSONObject data = new JSONObject();
		json.put("data", data);
		data.put("candidateNumber", candidate.getCandidateNumber());
		data.put("firstName", candidate.getFirstName());
		data.put("lastName", candidate.getLastName());
		data.put("initials", candidate.getInitials());
		data.put("displayName", candidate.getDisplayName());
		data.put("gender", candidate.getGender());
		data.put("dob", candidate.getDob());
		data.put("identityType", candidate.getIdentityType());
		data.put("identityNumber", candidate.getIdentityNumber());
		data.put("seat", candidate.getSeat());
		data.put("subject", candidate.getSubject());
		data.put("startTime", candidate.getStartTime());
		data.put("duration", candidate.getDuration());
        data.put("field1", candidate.getField1());
        data.put("field2", candidate.getField2());
        data.put("field3", candidate.getField3());
        data.put("photo", candidate.getPhotoURI());
        data.put("testTime", Session.getInstance().formatTime(app));
        data.put("mail",candidate.getMail());
        data.put("phone1",candidate.getPhone1());
        data.put("phone2",candidate.getPhone2());
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback,json.toString());
		msg.sendToTarget();
	}

	/**
	 * Message 9 is posted before anything else, then the "step" value (-1, 0 or 1) is handed to
	 * navigateStep; any other step value moves nothing but still posts message 5.
	 */
	public void handleNavigate(String command, JSONObject json, String callback,boolean ischeck)
			throws JSONException {
        activity.getPollHandler().obtainMessage(9)
		.sendToTarget();	
        int step = json.getInt("step");
		navigateStep(command,step,json,callback,ischeck);
	}

	/**
	 * Moves one item inside the form. Step -1 goes back, 0 re-runs the current URL script and 1
	 * goes forward. When ischeck is true, section prompts are checked only at a boundary: on the
	 * first page for backward moves and on the last page for forward moves.
	 */
	public void navigateStep(String command, int step,JSONObject json, String callback,boolean ischeck)
			throws JSONException{
		MtsForm mtsform = MtsForm.getInstance();
		// 前一个题目
		if (step == -1) {
			if(ischeck)
			{
				// checkPrompts returning false means a prompt or strict section took over, so the
				// item index is left unchanged and message 5 is not posted.
				if(mtsform.isFirstPage())
				{
					if(!checkPrompts(command,json,callback))
					{
						return;
					}
				}
			}
			mtsform.previousItem();
			activity.loadUrl(mtsform.loadItemUrl(app),false);

		} else
		// 重播
		if (step == 0) {
			activity.runScript(mtsform.resolveUrl(false,app));
		} else
		// 下一个题目
		if (step == 1) {
			// On a wait item, a forward step does not move; it reports to the server that the
			// candidate started, and handleStartResult advances to the next item once the server
			// accepts.
			if (mtsform.isWaitItem()) {
				reportCandidateStarted();
				return;
			}
			if (ischeck)
			{
				if(mtsform.isLastPage())
				{
					if (!checkPrompts(command, json, callback))
					{
						return;
					}
				}
			}
			mtsform.nextItem();
			activity.loadUrl(mtsform.loadItemUrl(app),false);
		}
	    // Posted after every move that was not cut short by a prompt or the wait-item branch.
	    activity.getPollHandler()
        .obtainMessage(5)
        .sendToTarget();
	}

	/**
	 * Task type 5 calls api.candidateStarted for the candidate's uuid; onSuccess passes the result
	 * to handleStartResult.
	 */
	private void reportCandidateStarted() {
		try
		{
			resetTask();
			task.setType(5);
			task.start(new Object[] { false });			
			activity.getPollHandler().obtainMessage(4)
				.sendToTarget();
		}
		catch(Exception ex)
		{
			
		}
	}

	/**
	 * Jumps directly to the item with the given id and reloads the page; no prompt checks are made
	 * for this kind of jump.
	 */
	public void selectItem(String command, JSONObject json, String callback)
			throws JSONException {
        activity.getPollHandler().obtainMessage(9)
		.sendToTarget();		
		String id = json.getString("id");
		MtsForm mtsform = MtsForm.getInstance();
		mtsform.findItem(id);
		activity.reloadPage();
	}

	/**
	 * selectByCode reports whether the code matched, and resolveUrl receives that flag to build
	 * the script the page runs next.
	 */
	public void gotoReviewCode(String command, JSONObject json, String callback)
			throws JSONException {
        activity.getPollHandler().obtainMessage(9)
		.sendToTarget();		
		String code = json.getString("code");
		MtsForm mtsform = MtsForm.getInstance();
		boolean jump = mtsform.selectByCode(code);
		activity.runScript(mtsform.resolveUrl(jump,app));
	}

	/**
	 * Runs the save script only while the exam is in the ExamIng, Ready or WaitExam state; in any
	 * other state only message 9 is posted.
	 */
	public void gotoReview(String command, String callback) {
        activity.getPollHandler().obtainMessage(9)
		.sendToTarget();		
		if (StateManager.getState() == ExamState.ExamIng||
				StateManager.getState() == ExamState.Ready||
				StateManager.getState() == ExamState.WaitExam) {
			MtsForm mtsform = MtsForm.getInstance();
			activity.runScript(mtsform.getSaveScript());			
		}
	}

	/**
	 * Section-level counterpart of navigateStep. With ischeck, prompts are checked for both
	 * directions without any first- or last-page test, and a false result stops the move before
	 * message 5.
	 */
	public void moveStep(String command, JSONObject json, String callback,boolean ischeck)
			throws JSONException {
        activity.getPollHandler().obtainMessage(9)
		.sendToTarget();		
		MtsForm mtsform = MtsForm.getInstance();
		int step = json.getInt("step");
		if (step == -1) {
			if(ischeck)
			{
				if(!checkPrompts(command,json,callback))
				{
				   return;
				}
			}
			activity.runScript(mtsform.getPreviousSectionScript(app));
			
		} else if (step == 0) {
			activity.runScript(mtsform.resolveUrl(false,app));
		} else if (step == 1) {
			if(ischeck)
			{
				if(!checkPrompts(command,json,callback))
				{
				   return;
				}
			}
			activity.runScript(mtsform.getNextSectionScript(app));
		}
	    activity.getPollHandler()
        .obtainMessage(5)
        .sendToTarget();		
	}

	/**
	 * Builds the state of the current item for the page: ids, display index, first/last flags,
	 * shuffle seed, save interval, per-part question counts, shuffle options and the saved answer.
	 * Type 23 also lists every group in the section, and type 55 adds per-question states for
	 * plain items.
	 */
	public void getItemState(String command, JSONObject params, String callback)
			throws JSONException {
		MtsForm mtsform = MtsForm.getInstance();
		/*
		 * {"success":1,
		 * "data":{"id":"r_4.5.1","groupID":"r_4.5","questionCount":{
		 * "partsCount":{"p1":4,"p2":6,"p3":5}, "sectionCount":15 },
		 * "saveInterval":3000,"isFirst":0,"isLast":0,"shuffle":123}}
		 */
		Section currentsection = mtsform.getCurrentSection();
		Item currentitem = mtsform.getCurrentItem();
		int type = params.getInt("type");
		JSONObject json = new JSONObject();
		json.put("success", 1);
		JSONObject data = new JSONObject();
		json.put("data", data);
		data.put("id", currentitem.getId());
		data.put("groupID", currentitem.getGroup() == null ? "" : currentitem
				.getGroup().getId());
		data.put("questionStart", currentitem.getDisplayIndex());
		data.put("isFirst", mtsform.isFirstItem() ? 1 : 0);
		data.put("isLast", mtsform.isLastItem() ? 1 : 0);
		data.put("shuffle", mtsform.getRandomSeed());
		data.put("saveInterval", currentitem.getAutoSaveInterval());
		JSONObject questioncount = new JSONObject();
        int count = 0;
        // sectionCount is the sum of the per-part counts; for parts p1=4, p2=6 and p3=5 it is 15.
        Iterator<String> iter = currentsection.getPartCounts().keySet().iterator();
        JSONObject partcount = new JSONObject();
        while (iter.hasNext())
        {
           String partid = iter.next();
           int partSize = currentsection.getPartCounts().get(partid); 
           partcount.put(partid, partSize);
           count = count+ partSize;
           try {
			Thread.sleep(50L);
           } catch (InterruptedException e) {
			e.printStackTrace();
           }
        }
		questioncount.put("partsCount", partcount);
		questioncount.put("sectionCount", count);
		data.put("questionCount", questioncount);
		data.put("partID", currentitem.getPart()!=null?currentitem.getPart().getId():"");
		JSONArray options = new JSONArray();
		JSONArray questions = new JSONArray();
		// Question positions are only reported when the form has a non-zero seed and the item
		// allows shuffling; otherwise "questions" is an empty array.
		boolean shuffled = (mtsform.getRandomSeed() != 0L && currentitem.isAllowShuffle());
		if(currentitem.getQuestions() != null)
		{
			for (int qi = 0; qi < currentitem.getQuestions().size(); qi++) {
				options.put(currentitem.getQuestions().get(qi).isAllowShuffle() ? 1:0);
				if(shuffled) {
					questions.put(currentitem.getQuestions().get(qi).getPosition());
				}
			}
		}
		// An item with no questions still gets one option entry, which holds the item's own
		// shuffle flag, so the page always receives at least one value.
		if (options.length() == 0) {
			if (currentitem.isAllowShuffle()) {
				options.put(1);
			} else {
				options.put(0);
			}
		}
		data.put("questions", questions);
		data.put("options", options);
		DatabaseHelper dh = DatabaseHelper.getInstance(activity);
		Answer answer = dh.getAnswer(currentitem.getId());
		// With a stored answer, the finished and marked flags come from the database and isOpened
		// from the item's answer mode; without one, every flag is 0 and response and path are
		// empty strings.
		if (answer != null) {
			data.put("response", answer.getAnswerArray());
			data.put("path", answer.getPath());
			JSONObject flags = new JSONObject();
			flags.put("isFinished", answer.getIsFinished());
			flags.put("isMarked", answer.getIsMarked());
			flags.put("isOpened", currentitem.getAnswerMode());
			data.put("flags", flags);
		} else {
			JSONObject flags = new JSONObject();
			flags.put("isFinished", 0);
			flags.put("isMarked", 0);
			flags.put("isOpened", 0);
			data.put("response", "");
			data.put("path", "");
			data.put("flags", flags);
		}

		// Type 23 and type 55 share the section listing; only type 55 goes into the per-question
		// block below.
		switch(type){
		case 23:
		case 55:
			JSONArray items = new JSONArray();
			Section section = mtsform.getCurrentSection();
			/*
			 * [ {"id":"p1","items":[
			 * {"id":"r_4.5","isOpened":0,"isFinished":0,"isMarked":0}, ...
			 */
			for (Part part : section.getParts()) {
				JSONObject jsonpart = new JSONObject();
				jsonpart.put("id", part.getId());
				JSONArray partItems = new JSONArray();
				for (ItemGroup itemgroup : part.getGroups()) {
					JSONObject itemjson = new JSONObject();
					itemjson.put("id", itemgroup.getId());
					itemjson.put("isOpened", itemgroup.getAnswerMode());
					itemjson.put("isFinished", itemgroup.getFinished());
					itemjson.put("isMarked", itemgroup.getMarked());
					itemjson.put("openTimes", itemgroup.getOpenTimes());
					itemjson.put("openDuration", itemgroup.getOpenDuration());
					// 获取question的信息
                    if((55 == type) && itemgroup.getClass()== Item.class)
                    {
                       // Per-question states are built only for groups whose class is exactly
                       // Item; groups of other classes get the group-level flags only.
                       JSONArray questionStates = new JSONArray();
                       Answer groupAnswer = dh.getAnswer(itemgroup.getId());
                       // Runs across all questions of the item, sub-questions included, so the nth
                       // entry of the stored answer array belongs to the nth flattened question.
                       int index = 0;
                       if(itemgroup.getQuestions() != null)
                       {
                          for (int qi = 0; qi < itemgroup.getQuestions().size(); qi++) {
                        	  Question question = itemgroup.getQuestions().get(qi);
			           			// Each sub-question of a QuestionGroup takes its own answer entry
			           			// and reports its own review code, while open times and duration
			           			// come from the enclosing item.
			           			if (question.getClass() == QuestionGroup.class) {
			           				for(Question subQuestion : ((QuestionGroup) question).getQuestions()){
			           					JSONObject questionjson = new JSONObject();
			           					questionjson.put("id", subQuestion.getId());
			           					questionjson.put("questionNumber", subQuestion.getIndex());
			           					questionjson.put("reviewCode", subQuestion.getReviewCode());
			           					questionjson.put("openTimes", itemgroup.getOpenTimes());
			           					questionjson.put("openDuration", itemgroup.getOpenDuration());
				        	  			if(groupAnswer!=null)
				        	  			{
				        	  				try
				        	  				{
				        	  				   JSONArray answerArray = groupAnswer.getAnswerArray();
				        	  				   JSONObject answerJson = answerArray.getJSONObject(index);
				        	  				   int marked = answerJson.getJSONObject("flags").getInt("isMarked");
				        	  				   String value = answerJson.getString("response");
				        	  				   // A non-empty stored response sets the question
				        	  				   // model's finished value to 2, so later counts in
				        	  				   // sendPromptMessages treat it as answered; a bad or
				        	  				   // short answer array is logged and the question
				        	  				   // keeps its old flags.
				        	  				   if(value!=null&&!value.equals("")) {
				        	  					   subQuestion.setFinished(2);
				        	  				   }
				        	  				   
				        	  				   subQuestion.setMarked(marked);
				        	  				}
				        	  				catch(Exception ex)
				        	  				{
				        	  					ex.printStackTrace();
				        	  				}
				        	  			}
			           					questionjson.put("isOpened", subQuestion.getOpened());
			           					questionjson.put("isFinished", subQuestion.getFinished());
			           					questionjson.put("isMarked", subQuestion.getMarked());
			           					questionStates.put(questionjson);
				        	  			index = index + 1;
			           				}

			           			} else {
		           					// A plain question reports the item's content as its review
		           					// code rather than a code of its own.
		           					JSONObject questionjson = new JSONObject();
		           					questionjson.put("id", question.getId());
		           					questionjson.put("questionNumber", question.getIndex());
		           					questionjson.put("reviewCode", itemgroup.getContent());
		           					questionjson.put("openTimes", itemgroup.getOpenTimes());
		           					questionjson.put("openDuration", itemgroup.getOpenDuration());
			        	  			if(groupAnswer!=null)
			        	  			{
			        	  				try
			        	  				{
			        	  				   JSONArray answerArray = groupAnswer.getAnswerArray();
			        	  				   JSONObject answerJson = answerArray.getJSONObject(index);
			        	  				   int marked = answerJson.getJSONObject("flags").getInt("isMarked");
			        	  				   String value = answerJson.getString("response");
			        	  				   if(value!=null&&!value.equals("")) {
			        	  					   question.setFinished(2);
			        	  				   }
			        	  				   question.setMarked(marked);
			        	  				}
			        	  				catch(Exception ex)
			        	  				{
			        	  					ex.printStackTrace();
			        	  				}
			        	  			}
		           					questionjson.put("isOpened", question.getOpened());
		           					questionjson.put("isFinished", question.getFinished());
		           					questionjson.put("isMarked", question.getMarked());
		           					questionStates.put(questionjson);
			        	  			index = index + 1;
			           			}
                          }

                       }
                       itemjson.put("questions",questionStates);
                    }					
					partItems.put(itemjson);
				}
				jsonpart.put("items", partItems);
				items.put(jsonpart);
			}
			data.put("items", items);			
		}
		String jsonStr = json.toString();
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, jsonStr);
		msg.sendToTarget();
	}

	/**
	 * Called by MtsForm when its timer runs out. It acts on the first pending request the form
	 * reports, in a fixed order: pending next, reset, submit, save, close, exit, navigate, finish,
	 * previous section, prompts. The consume calls after the first one that returns true are not
	 * made in this pass.
	 */
	@Override
	public void onTimeout() throws JSONException {
		MtsForm mtsform = MtsForm.getInstance();

		if (mtsform.consumePendingNext()) {
            activity.getPollHandler().obtainMessage(9)
			.sendToTarget();					
            StateManager.setState(app, ExamState.ExamPause);
			activity.reloadPage();
		} else if (mtsform.consumeReset()) {
            activity.getPollHandler().obtainMessage(9)
			.sendToTarget();					
            StateManager.setState(app, ExamState.ExamEnd);
			// Reset ends the exam: the state becomes ExamEnd, the page reloads, and message 0 is
			// posted after the reload.
			FileLog.logDebug(
					TAG,
					"保存答案之后，跳转至上传答案页");
			activity.reloadPage();
			activity.getPollHandler().obtainMessage(0).sendToTarget();
		} else if (mtsform.consumeSubmit()) {
            activity.getPollHandler().obtainMessage(9)
			.sendToTarget();					
            StateManager.setState(app, ExamState.Winding);
			FileLog.logDebug(
					TAG,
					"保存答案之后，跳转至上传答案页");
			activity.reloadPage();
		} else if (mtsform.consumeSaveRequest()) {
            activity.getPollHandler().obtainMessage(9)
			.sendToTarget();			
			activity.runScript(mtsform.getDirectUrl());
		} else if (mtsform.consumeClose()) {
			// Closing moves to the next section and rewinds both part and item indexes before the
			// reload, so the page opens on that section's first item.
			mtsform.nextSection();
			mtsform.resetPartIndex();
			mtsform.resetItemIndex();
            activity.getPollHandler().obtainMessage(9)
			.sendToTarget();		
			activity.reloadPage();
		} else if (mtsform.consumeExit()) {
			activity.reloadPage();
		} else if (mtsform.consumeNavigate()) {

		} else if (mtsform.consumeFinish()) {
			mtsform.nextSection();
			mtsform.resetItemIndex();
			mtsform.resetPartIndex();
			activity.reloadPage();
		} else if (mtsform.consumePreviousSection()) {
			mtsform.previousSection();
			activity.reloadPage();
		} else if (mtsform.consumePrompts()) {
			// Only the prompt dialogs are shown here; there is no page command waiting for a reply
			// on this path.
			sendPromptMessages();
		}
	}

	/**
	 * Saves the answer the page sends for an item, then acts on any pending form request, just as
	 * onTimeout does, and replies with success 1 only when the database write returned true.
	 */
	public void submitItem(String command, JSONObject json, String callback)
			throws JSONException {
		MtsForm mtsform = MtsForm.getInstance();
		boolean rt = false;
		ExamTimeManager.getInstance();
		String id = json.getString("id");
		// The answer is stored only when the form is not on a direct URL, is not prohibited, and
		// the id matches the current item; otherwise rt stays false and the reply reports success
		// 0.
		if (!mtsform.isDirectUrl()) {
			if (!mtsform.isProhibited()) {
				if (mtsform.getCurrentItem().getId().equals(id)) {
				try {
					Item item = mtsform.getCurrentItem();
					String path = json.getString("path");
					JSONObject flags = json.optJSONObject("flags");
					String response = json.getString("response");
					// For an item already known to be a panel item, the response is replaced with
					// a fixed one-entry array. Otherwise the response is scanned, and any entry
					// with "panel":1 turns the item into a panel item for later submissions; a
					// response that is not a JSON array is ignored.
					if (item.isPanel()) {
						response = "[{\"no\":1,\"response\":\"当前是画板题\",\"friendly\":\"\",\"panel\":1}]";
					}
					else
					{
					   try
					   {
						   JSONArray responsearray = new JSONArray(response);
                           for(int i = 0;i<responsearray.length();i++)
                           {
                        	   JSONObject responsejson = responsearray.getJSONObject(i);
                        	   int panel = responsejson.optInt("panel", 0);
                        	   if(panel == 1)
                        	   {
                        		   item.setPanel(true);
                        	   }
                           }
					   }
					   catch(Exception ex)
					   {
						   
					   }
					}
					int tempOpened = 0;
					int tempFinished = 0;
					int flagMarked = 0;
					// The form derives the opened, finished and marked values from the response
					// text; these values go both onto the item model and into the database row.
					tempOpened = mtsform.markOpened(item, response);
					tempFinished = mtsform.markFinished(item, response);
					if (flags != null) {
						flagMarked = flags.getInt("isMarked");
					}
					int tempMarked = mtsform.markMarked(item, response);
					// -1 means the form does not decide, so the page's flag is used
					int isMarked = tempMarked == -1 ? flagMarked : tempMarked;

					
					DatabaseHelper dbh = DatabaseHelper
							.getInstance(activity);
                    Section section = mtsform.getCurrentSection();				
					Answer answer = dbh.getAnswer(item.getId());

					item.setFinished(tempFinished);
					item.setMarked(isMarked);
					item.setOpened(tempOpened);
					// Updates the row when an answer for this item already exists, and inserts one
					// tagged with the section id otherwise; the timestamp is whole seconds since
					// the epoch as a string.
					if (answer!=null)
					{
					   rt = dbh
								.updateAnswer(
										item.getDisplayIndex(),
										item.getId(),
										response,
										path,
										true, item.getOpenTimes(), item.getOpenDuration(), ""
												+ System.currentTimeMillis()
												/ 1000L, isMarked,tempFinished);
					} else {
						rt = dbh
								.insertAnswer(item.getDisplayIndex(),
										item.getId(), response, path,
										section.getId(),
										true, item.getOpenTimes(), item.getOpenDuration(), ""
												+ System.currentTimeMillis()
												/ 1000L, isMarked,tempFinished);
					}				

				} catch (Exception ex) {
					FileLog.logException(TAG, ex);
				}
				}
			}
		}
		// The save result is computed once and reused by every branch below that replies to the
		// page.
		int rtSuccess = rt ? 1 : 0; 
		// Same order of pending requests as onTimeout, but most branches also reply to the page
		// callback. The exit and finish branches reload without a reply, and the last branch
		// replies only when a callback name was given.
		if (mtsform.consumePendingNext()) {
			activity.getPollHandler().sendEmptyMessage(9);		
			StateManager.setState(app, ExamState.ExamPause);
			activity.runScript(mtsform.getPauseUrl());
            JSONObject rtjson = new JSONObject();
            rtjson.put("success",rtSuccess );
			sendScript(buildScript(command, callback,rtjson.toString()));
		} else if (mtsform.consumeReset()) {
            activity.getPollHandler().obtainMessage(9)
			.sendToTarget();				
            StateManager.setState(app, ExamState.ExamEnd);
            JSONObject rtjson = new JSONObject();
            rtjson.put("success",rtSuccess );
			sendScript(buildScript(command, callback,rtjson.toString()));
			FileLog.logDebug(
					TAG,
					"保存答案之后，跳转至上传答案页");
			activity.reloadPage();
			activity.getPollHandler().obtainMessage(0).sendToTarget();
		} else if (mtsform.consumeSubmit()) {
			activity.getPollHandler().sendEmptyMessage(9);		
			StateManager.setState(app, ExamState.Winding);
  
            JSONObject rtjson = new JSONObject();
            rtjson.put("success",rtSuccess );
			sendScript(buildScript(command, callback,rtjson.toString()));
			FileLog.logDebug(
					TAG,
					"保存答案之后，跳转至上传答案页");			
			activity.reloadPage();
			activity.getPollHandler().sendEmptyMessage(0);
		} else if (mtsform.consumeSaveRequest()) {
			activity.getPollHandler().sendEmptyMessage(9);		

            JSONObject rtjson = new JSONObject();
            rtjson.put("success",rtSuccess );
			sendScript(buildScript(command, callback,rtjson.toString()));
			activity.runScript(mtsform.getDirectUrl());
		} else if (mtsform.consumeClose()) {
			mtsform.nextSection();
			mtsform.resetPartIndex();
			mtsform.resetItemIndex();	
			try
			{
				Section section = mtsform.getCurrentSection();
               
				// After closing into the next section, a timer for the section's full current
				// duration in milliseconds is registered, followed by one timer per prompt of type
				// 2 or 20.
				TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, section.getCurrentDuration()*1000L,"section://"+section.getId());
				if(section.getPrompts()!=null)
				{
					for(int i = 0;i<section.getPrompts().size();i++)
					{
						Prompt prompt = section.getPrompts().get(i);
						if(prompt.getType() == 2||prompt.getType()==20)
						{
							// The prompt fires after currentDuration minus the prompt time. For a
							// duration of 600 and a prompt time of 120 it fires after 480 s. If
							// the result is zero or less it still fires after 5 s when the prompt
							// time is less than 10 s past the duration (105 against 100); when it
							// is 10 s or more past (115 against 100), the prompt is skipped.
							long duration = section.getCurrentDuration()-prompt.getTime();
							if(duration<=0L)
							{
								if(prompt.getTime()-section.getCurrentDuration()>=10L)
								{
									continue;
								}
								duration = 5L;
							}
							TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, duration*1000L,"section://"+section.getId(),"prompt://"+prompt.getId());
						}

					}
					
				}
				//section的定时提示
			}
			catch(Exception ex)
			{
				FileLog.logException(TAG,ex);
			}
			activity.getPollHandler().sendEmptyMessage(9);		
            JSONObject rtjson = new JSONObject();
            rtjson.put("success",rtSuccess );
			sendScript(buildScript(command, callback,rtjson.toString()));
			activity.reloadPage();
		} else if (mtsform.consumeExit()) {
			activity.reloadPage();
		} else if (mtsform.consumeNavigate()) {
            JSONObject rtjson = new JSONObject();
            rtjson.put("success",rtSuccess );
			sendScript(buildScript(command, callback,rtjson.toString()));
		} else if (mtsform.consumeFinish()) {
			// Registers the same section and prompt timers as the close branch, but reloads the
			// page without replying to the callback.
			mtsform.nextSection();
			mtsform.resetItemIndex();
			mtsform.resetPartIndex();
			try
			{
				Section section = mtsform.getCurrentSection();
				TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, section.getCurrentDuration()*1000L,"section://"+section.getId());
				if(section.getPrompts()!=null)
				{
					for(int i = 0;i<section.getPrompts().size();i++)
					{
						Prompt prompt = section.getPrompts().get(i);
						if(prompt.getType() == 2||prompt.getType()==20)
						{
							long duration = section.getCurrentDuration()-prompt.getTime();
							if(duration<=0L)
							{
								if(prompt.getTime()-section.getCurrentDuration()>=10L)
								{
									continue;
								}
								duration = 5L;
							}
							TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, duration*1000L,"section://"+section.getId(),"prompt://"+prompt.getId());
						}

					}
					
				}
				//section的定时提示
			}
			catch(Exception ex)
			{
				FileLog.logException(TAG,ex);
			}
			activity.reloadPage();
		} else if (mtsform.consumePreviousSection()) {
			mtsform.previousSection();
			activity.reloadPage();
		} else if (mtsform.consumePrompts()) {
			// Prompts run first, and the reply follows only when a callback name is present.
			sendPromptMessages();
			if (callback != null && !callback.equals("")) {
                JSONObject rtjson = new JSONObject();
                rtjson.put("success",rtSuccess );
				sendScript(buildScript(command, callback,rtjson.toString()));
			}
		} else {
			if (callback != null && !callback.equals("")) {
                JSONObject rtjson = new JSONObject();
                rtjson.put("success",rtSuccess );
				sendScript(buildScript(command, callback,rtjson.toString()));
			}
		}
	}

	/**
	 * Syncs time from the server, then reports one figure chosen by type: 1 form remaining, 2
	 * section elapsed, 3 section limit, 4 form elapsed. Any other type replies with success only.
	 * The return value is always null, since the reply goes to the page instead.
	 */
	public String getTimeInfo(String command, JSONObject json, String callback)
			throws JSONException {
		int type = json.getInt("type");
		ExamTimeManager time = ExamTimeManager.getInstance();
		time.syncTimeFromServer();
		JSONObject jsonrt = new JSONObject();
		jsonrt.put("success", 1);
		switch (type) {
		case 1:
			jsonrt.put("time", time.getFormRemaining());
			break;
		case 3:
			jsonrt.put("time", time.getSectionLimit());
			break;
		case 4:
			jsonrt.put("time", time.getFormElapsed());
			break;
		case 2:
			jsonrt.put("time", time.getSectionElapsed());
			break;
		}
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, jsonrt.toString());
		msg.sendToTarget();
		return null;
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not alter the queue.
	 */
	public boolean setPendingMessages(List<DialogMessage> msglist) {
		pendingMessages = new ArrayList<DialogMessage>();
		pendingMessages.addAll(msglist);
		return true;

	}

	/**
	 * Shows at most one dialog per call. Removing it inside the for-each is followed at once by
	 * break, so the iterator is never advanced after the change.
	 */
	public void sendPendingMessages() throws JSONException {
		for (DialogMessage msg : pendingMessages) {
			sendScript(buildDialog(msg.getType(),
							msg.getMessage(),
							msg.getOkButtonText(), msg.getCancelButtonText(), msg.getDefaultButton()));
			pendingMessages.remove(msg);
			break;
		}
	}

	/**
	 * Decides whether a navigation may go ahead. True means there is nothing to show. False means
	 * the caller must stop, either because the section is strict or because a prompt was shown or
	 * queued with the command stored in pendingPrompt for later replay.
	 */
	boolean checkPrompts(String command, JSONObject json, String callback)
			throws JSONException {
		MtsForm mtsform = MtsForm.getInstance();
		Section section = mtsform.getCurrentSection();
		// In a strict section every checked move is refused, and nothing is stored or shown.
		if (section.isStrict()) {
			return false;
		} else {
			boolean istype11 = false;
			boolean istype12 = false;
			List<Prompt> promptlist = section.getPrompts();
			if (promptlist != null) {
				for (Prompt prompt : promptlist) {
					// The first type 1 prompt found ends the check: its first message is shown,
					// the rest wait in pendingMessages, and later prompts in the list are not
					// examined.
					if (prompt.getType() == 1) {
						// type=1的提示总是发送
						pendingMessages = new ArrayList<DialogMessage>();
						pendingMessages.addAll(prompt.getMessages());
						pendingPrompt = new PendingCommand();
						pendingPrompt.command = command;
						pendingPrompt.json = json;
						pendingPrompt.callback = callback;
						for (Iterator<DialogMessage> iterator = pendingMessages.iterator(); iterator.hasNext();) {
							// 一次只发送一条类型为1的提示，剩下的等待发送
							final DialogMessage msg = iterator.next();
							sendScript(buildDialog(msg.getType(),
											msg.getMessage(),
											msg.getOkButtonText(),
											msg.getCancelButtonText(), msg.getDefaultButton()));
							pendingMessages.remove(msg);
							return false;
						}
					} else if (prompt.getType() == 11) {
						istype11 = true;
					} else if (prompt.getType() == 12) {
						istype12 = true;
					}

				}
				// Type 11 and 12 prompts depend on which answers are finished, so the current
				// answer is saved first when the form allows it; otherwise the prompt pass runs
				// immediately.
				if (istype11 || istype12) {
					pendingPrompt = new PendingCommand();
					pendingPrompt.command = command;
					pendingPrompt.json = json;
					pendingPrompt.callback = callback;
					// 先保存答案，然后显示提示
					if (!mtsform.isProhibited() && !mtsform.isDirectUrl()  && !mtsform.isWaiting()) {
                        activity.runScript(mtsform.getSaveScriptForPrompts(app));
					}
					else
					{
						sendPromptMessages();
					}
					return false;
				} else
					return true;
			} else
				return true;
		}
	}

	/**
	 * Counts unanswered items and questions in the current section, then shows the first dialog of
	 * one prompt list. The type 11 list is used when everything not skipped is finished, and the
	 * type 12 list otherwise; the rest of the chosen list waits in pendingMessages.
	 */
	public void sendPromptMessages() throws JSONException {
		MtsForm mtsform = MtsForm.getInstance();
		Section section = mtsform.getCurrentSection();
		// Stays true only if every non-skipped item, and every question of question items, has a
		// finished value of 2.
		boolean istype11 = true;
		List<DialogMessage> type11 = null;
		List<DialogMessage> type12 = null;
		noResponseItems = 0;
		noResponseQuestions = 0;
		List<Prompt> promptlist = section.getPrompts();
		if (promptlist != null) {
			// When a section has several prompts of the same type, the last one in the list
			// supplies the messages.
			for (Prompt prompt : promptlist) {

				if (prompt.getType() == 11) {
					type11 = new ArrayList<DialogMessage>();
					type11.addAll(prompt.getMessages());
				} else if (prompt.getType() == 12) {
					type12 = new ArrayList<DialogMessage>();
					type12.addAll(prompt.getMessages());
				}

			}
		}
		// Plain items and the items inside groups are counted by the same rules. A question item
		// adds one per unfinished question. An unfinished item adds one to the item count, and one
		// more to the question count when it is an item-type item. For example, one unfinished
		// item-type item gives 1 item and 1 question.
		for (Part part : section.getParts()) {
			for (ItemGroup itemgroup : part.getGroups()) {
				if(itemgroup.getClass() == Item.class){
					Item item = (Item) itemgroup;
					if(!item.isSkip()){
						if (item.isQuestion()) {
							if(item.getQuestions()!=null){
								for (Question question : item.getQuestions()) {
									if (question.getFinished() != 2) {
										istype11 = false;
										noResponseQuestions = noResponseQuestions + 1;
									}
								}
							}
						}
						if (item.getFinished() != 2) {
							istype11 = false;
							noResponseItems = noResponseItems + 1;
							if (item.isItem()) {
								noResponseQuestions = noResponseQuestions + 1;
							}
						}
					}
					
		
				} else {
					for (Item item : itemgroup.getItems()) {
						if(!item.isSkip()){
							if (item.isQuestion()) {
								if(item.getQuestions()!=null){
									for (Question question : item.getQuestions()) {
										if (question.getFinished() != 2) {
											istype11 = false;
											noResponseQuestions = noResponseQuestions + 1;
										}
									}
								}
							}
							if (item.getFinished() != 2) {
								istype11 = false;
								noResponseItems = noResponseItems + 1;
								if (item.isItem()) {
									noResponseQuestions = noResponseQuestions + 1;
								}
							}
						}
					}
				}
			}
		}
		// Only the first message of the chosen list is shown now; flushPending shows the next one
		// after the page acknowledges it.
		if (istype11 && type11 != null) {
			pendingMessages = new ArrayList<DialogMessage>();
			pendingMessages.addAll(type11);
			for (Iterator<DialogMessage> iterator = pendingMessages.iterator(); iterator
					.hasNext();) {

				DialogMessage msg = iterator.next();
				sendScript(buildDialog(
						 msg.getType(),
						 msg.getMessage(),
						 msg.getOkButtonText(),
						 msg.getCancelButtonText(), msg.getDefaultButton()));
				pendingMessages.remove(msg);

				break;
			}
		} else if (type12 != null) {
			pendingMessages = new ArrayList<DialogMessage>();
			pendingMessages.addAll(type12);
            for (Iterator<DialogMessage> iterator = pendingMessages.iterator(); iterator
					.hasNext();) {

				DialogMessage msg = iterator.next();
				sendScript(buildDialog(
						 msg.getType(),
						 msg.getMessage(),
						 msg.getOkButtonText(),
						 msg.getCancelButtonText(), msg.getDefaultButton()));
				pendingMessages.remove(msg);

				break;

			}
		} else {
			pendingMessages = new ArrayList<DialogMessage>();
			pendingMessages.addAll(type11);
            for (Iterator<DialogMessage> iterator = pendingMessages.iterator(); iterator
					.hasNext();) {

				DialogMessage msg = iterator.next();
				sendScript(buildDialog(
						 msg.getType(),
						 msg.getMessage(),
						 msg.getOkButtonText(),
						 msg.getCancelButtonText(), msg.getDefaultButton()));
				pendingMessages.remove(msg);

				break;

			}
		}
	}

	/**
	 * Runs before the exam is handed in. A Failure state goes straight to message 0. A minimum
	 * time still to run shows an alert and stops. Otherwise the prompts decide, and message 0 is
	 * posted only when checking is off or checkPrompts returns true.
	 */
	public void checkTimeLimit(String command, String callback, boolean ischeck)
			throws JSONException, CloneNotSupportedException {
		if(ExamState.Failure==StateManager.getState())
		{
			activity.getPollHandler().obtainMessage(0).sendToTarget();
			return;
		}
		// 检查最小时间限制
		try {
			ExamTimeManager timeManager = ExamTimeManager.getInstance();
			timeManager.syncTimeFromServer();

			Candidate candidate = Session.getInstance().getCandidate();
			FileLog.logDebug(TAG, "form " + timeManager.getFormElapsed());
			// The limit applies unless minTime is -1, and late time is subtracted from elapsed
			// form time. With 900 s elapsed, 120 s late and a minimum of 900, 780 is not above
			// 900, so the alert is shown. Any exception here is swallowed and the prompt check
			// still runs.
			if (candidate.getMinTime() != -1
					&& ((timeManager.getFormElapsed() - Session
							.getInstance().getCandidate().getLateTime()) <= candidate
							.getMinTime())) {
				sendScript(buildDialog("alert", candidate.getMsgMinTime(), app
						.getString(R.string.ok), null, null));
				return;
			}
		} catch (Exception ex) {
		}
		
		// With ischeck false, checkPrompts is not called and message 0 is posted at once; a null
		// json is stored in pendingPrompt when a prompt does stop it.
		if(!ischeck || checkPrompts(command, null, callback)) 
		{
			activity.getPollHandler().obtainMessage(0).sendToTarget();
		}		
	}

	/**
	 * Single route for scripts in most replies: the script is logged and then posted as message 16
	 * for the poll handler.
	 */
	void sendScript(String script) {
		FileLog.logDebug(TAG,"sendMessage:"+script);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = script;
		msg.sendToTarget();
	}

	/**
	 * Resolves an audio file from the type and plays it, replying with success 1 only when a path
	 * was resolved and the player accepted it.
	 */
	public void playAudio(String command, JSONObject json, String callback)
			throws JSONException {
		MtsForm mtsform = MtsForm.getInstance();
		int type = json.getInt("type");
		String filename = json.getString("file");
		String guid = json.optString("guid",null);
		AudioPlayer audioutils = AudioPlayer.getInstance();
		String filepath = null;
		// Names that contain ".mp3" anywhere, in any case, are used as given; all others get
		// ".wav" appended, so "intro" becomes "intro.wav".
		if (filename.trim().toLowerCase().indexOf(".mp3") == -1) {
			filename = filename + ".wav";
		}
		// Type 1 is an item file, 16 a recorded response and 2 a skin file; any other type leaves
		// the path null and the reply reports failure.
		switch (type) {
		case 1: {
				if(local)
				{
					filepath = FileUtils.getItemPath(guid,filename);
				}
				else
				{
					filepath = mtsform.getItemFile(filename);
				}
				break;

			}
		case 16: {
				if(local)
				{
					filepath = FileUtils.getAnswerPath(filename);
				}
				else
				{
					filepath = FileUtils.getResponsesDir()+filename;
				}
				break;
			}
		case 2:
			filepath = FileUtils.getSkinDir() + filename;
			break;
		}
		// The path check runs after resolution, on the name and on the guid when given, and clears
		// the path if either could leave its base folder.
		if (!isWithinBase(filename) || (guid != null && !isWithinBase(guid))) {
			filepath = null;
		}
		boolean rt = filepath != null && audioutils.play(filepath);
		JSONObject rtjson = new JSONObject();
		rtjson.put("success", rt ? 1 : 0);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, rtjson.toString());
		msg.sendToTarget();
	}

	public void pauseAudio(String command, JSONObject json, String callback) {
		AudioPlayer audioutils = AudioPlayer.getInstance();
		audioutils.pause();
	}

	public void stopAudio(String command, JSONObject json, String callback) {
		AudioPlayer audioutils = AudioPlayer.getInstance();
		audioutils.stop();
	}

	/**
	 * Resolves a video path with the same type rules and path checks as playAudio. The reply
	 * script and the path go together in message 2, and a null path is passed through as it is.
	 */
	public void playVideo(String command, JSONObject json,
			String callback) throws JSONException {
		boolean rt = false;
		String filename = json.getString("file");
		int type = json.getInt("type");
		String guid = json.optString("guid",null);
		String filepath = null;
		MtsForm mtsform = MtsForm.getInstance();
		switch (type) {
		case 1: {
			if(local)
			{
				filepath = FileUtils.getItemPath(guid,filename);
			}
			else
			{
				filepath = mtsform.getItemFile(filename);
			}
			break;
		}
		case 16: {
			if(local)
			{
				filepath = FileUtils.getAnswerPath(filename);
			}
			else
			{
				filepath = FileUtils.getResponsesDir()+filename;
			}
			break;
		}
		case 2:
			filepath = FileUtils.getSkinDir() + filename;
			break;
		}
		if (!isWithinBase(filename) || (guid != null && !isWithinBase(guid))) {
			filepath = null;
		}
		FileLog.logDebug(TAG, filepath);
		JSONObject rtjson = new JSONObject();
		rtjson.put("success", rt ? 1 : 0);
		Message msg = activity.getPollHandler().obtainMessage(2);
		msg.obj = new Object[] { buildScript(command, callback,
				rtjson.toString()), filepath };
		msg.sendToTarget();
	}

	/**
	 * Same as playVideo, but the script and path are posted as message 20.
	 */
	public void playVideo2(String command, JSONObject json, String callback)
			throws JSONException {
		boolean rt = false;
		String filename = json.getString("file");
		int type = json.getInt("type");
		String guid = json.optString("guid",null);
		String filepath = null;
		MtsForm mtsform = MtsForm.getInstance();
		switch (type) {
		case 1: {
				if(local)
				{
					filepath = FileUtils.getItemPath(guid,filename);
				}
				else
				{
					filepath = mtsform.getItemFile(filename);
				}
				break;
			}
		case 16: {
				if(local)
				{
					filepath = FileUtils.getAnswerPath(filename);
				}
				else
				{
					filepath = FileUtils.getResponsesDir()+filename;
				}
				break;
			}
		case 2:
			filepath = FileUtils.getSkinDir() + filename;
			break;
		}
		if (!isWithinBase(filename) || (guid != null && !isWithinBase(guid))) {
			filepath = null;
		}

		FileLog.logDebug(TAG, filepath);
		JSONObject rtjson = new JSONObject();
		rtjson.put("success", rt ? 1 : 0);		
		Message msg = activity.getPollHandler().obtainMessage(20);
		msg.obj = new Object[] { buildScript(command, callback,
				rtjson.toString()), filepath };		
		msg.sendToTarget();
	}

	public void pauseVideo(String command, JSONObject json, String callback) {
	}

	public void stopVideo(String command, JSONObject json, String callback) {

	}

	/**
	 * Reports the music stream volume as a rounded-up percentage; with current 7 of max 15 the
	 * ratio is 0.4667, reported as 47.
	 */
	public void getVolume(final String command, final String callback)
			throws JSONException {
		AudioManager mAudioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		double ratio = (double) current / max;
		int value = (int) Math.ceil(100 * ratio);
		JSONObject json = new JSONObject();
		json.put("success", 1);
		json.put("volume", value);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, json.toString());
		msg.sendToTarget();

	}

	/**
	 * Starts recording into a response file, replying with success 0 without recording when the
	 * name could leave its base folder.
	 */
	public void recordAudio(String command, JSONObject json, String callback)
			throws JSONException {
		boolean rt = false;
		String filename = json.getString("file");
		if (!isWithinBase(filename)) {
			JSONObject rtjson = new JSONObject();
			rtjson.put("success", 0);
			Message msg = activity.getPollHandler().obtainMessage(16);
			msg.obj = buildScript(command, callback, rtjson.toString());
			msg.sendToTarget();
			return;
		}
		// Only the last folder level is created, with mkdir, so its parent must already exist.
		File file = new File(local?FileUtils.getAnswerRoot():FileUtils.getResponsesDir());
		if (!file.exists())
			file.mkdir();
		String filepath = null;
		if(local)
		{
			filepath = FileUtils.getAnswerPath(filename);
		}
		else
		{
			filepath = FileUtils.getResponsesDir()+filename;
		}

		final AudioRecorder audio = AudioRecorder.getInstance();
		// Local mode records to a temp path and otherwise to the answer dir; the second argument
		// is the final response path. Success is reported only when startRecording returns exactly
		// 1000.
		int value = audio
				.startRecording(local ? FileUtils.getTempPath(filename) : (FileUtils.getAnswerDir() + filename), filepath);
		rt = 1000 == value;
		JSONObject rtjson = new JSONObject();
		rtjson.put("success", rt ? 1 : 0);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, rtjson.toString());
		msg.sendToTarget();
	}
    
	/**
	 * Stops the recording and replies, from the recorder's callback, with the size and SHA-1 of
	 * the recorder's wav path; the path is read before the stop call.
	 */
	public void getAudioHash(final String command, final String callback) throws JSONException
	{	
		final AudioRecorder audio = AudioRecorder.getInstance();
		final String filepath = audio.getWavPath();
		clearFile(filepath);
		audio.stopRecording(new AudioRecorder.RecordCallback() {
			@Override
			public void onRecordFinished(boolean isflag) {
				JSONObject rtjson = new JSONObject();
				try {
					FileMode fileMode = new FileMode();
					fileMode.setFilePath(filepath);
					fileMode.loadFileInfo();
					long size = fileMode.getFileSize();
					String sha1 = fileMode.getSha1();
					rtjson.put("success", isflag ? 1 : 0);
					JSONObject data = new JSONObject();
					data.put("size", size);
					data.put("sha1", sha1);
					rtjson.put("data", data);
					FileLog.logDebug(TAG, rtjson.toString());
				}catch(Exception ex) {
					try {
						rtjson.put("success", 0);	
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} finally {
					// Runs in finally, so the page always gets a reply: success follows the
					// recorder's flag, or 0 when reading file info threw.
					Message msg = activity.getPollHandler().obtainMessage(16);
					msg.obj = buildScript(command, callback, rtjson.toString());
					msg.sendToTarget();
				}
			}
		});
	}	

	/**
	 * Sets the music stream from a 0–100 percentage and reports the volume in effect.
	 */
	public void setVolume(String command, JSONObject json, String callback)
			throws JSONException {
		boolean rt = false;
		int value = json.getInt("volume");
		JSONObject rtjson;
		AudioManager mAudioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		int max = mAudioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The percentage is scaled to the stream range and rounded up, and only results above 5
		// are applied. With max 15, a value of 40 gives 6, which is applied; 30 gives 5, which is
		// refused.
		int volume = (int) Math.ceil((value / 100.0) * max);
		if (volume > 5) {
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume,
					AudioManager.FLAG_SHOW_UI);
			rt = true;
		}
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		double ratio = (double) current / max;
		int reportedVolume = (int) Math.ceil(100 * ratio);
		// After a successful set the requested percentage is echoed back; after a refused one the
		// current stream level is reported as a percentage instead.
		reportedVolume = rt ? value : reportedVolume;
		rtjson = new JSONObject();
		rtjson.put("success", rt ? 1 : 0);
		rtjson.put("volume", reportedVolume);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, rtjson.toString());
		msg.sendToTarget();
	}

	public void getIpAddress(String command, final String callback)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("success", 1);
		json.put("ip", PrefUtil.getIpAddress(app));
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, json.toString());
		msg.sendToTarget();
	}

	/**
	 * Wraps the reply as javascript:callback('command','json'). Backslashes are doubled before
	 * single quotes are escaped; in the other order the backslash added before a quote would
	 * itself be doubled and the quote would end the string literal.
	 */
	public static String buildScript(String command, String callback,
			String json) {
		return "javascript:" + callback + "('" + command + "','"
				+ json.replace("\\", "\\\\").replace("'", "\\'") + "');";
	}

	/**
	 * Returns a stored value, loading it from the database on first use and caching it in storage.
	 */
	public void getStorageItem(String command, JSONObject json, String callback)
			throws JSONException {
		String key = json.getString("key");
		// Without a signed-in candidate a missing key is cached as an empty string, and it stays
		// empty for later reads even after sign-in.
		if(!storage.containsKey(key))
		{
		   if(Session.getInstance().getCandidate()!=null)
		   {
		       DatabaseHelper dh = DatabaseHelper.getInstance(activity);
		       storage.put(key,dh.getKeyValue(key).toString());
		   }
		   else
		   {
		       storage.put(key,"");
		   }
		}
		String value = storage.get(key);
		// The first and last characters are removed from non-empty values, so a stored "\"abc\""
		// is returned as abc; a one-character value makes substring throw and is returned
		// unchanged.
		if (value.length() > 0) {
			try {
				value = value.substring(1, value.length() - 1);
			} catch (Exception ex) {
			}
		}

		JSONObject rtjson = new JSONObject();
		rtjson.put("key", key);
		rtjson.put("value", value);
		sendScript(buildScript(command, callback, rtjson.toString()));

		// After replying, every cached entry is written back to the database, not only the one
		// requested.
		if (Session.getInstance().getCandidate() != null) {
			DatabaseHelper dh = DatabaseHelper.getInstance(activity);
			Iterator<String> iter = storage.keySet().iterator();
			while (iter.hasNext()) {
			  String storedKey = iter.next();
			  String storedValue = storage.get(storedKey);
			  dh.saveKeyValue(storedKey, storedValue); 
			  try {
				Thread.sleep(50L);
			  } catch (InterruptedException e) {

			  }
			}
		}
	}

	/**
	 * Updates the cache and, while a candidate is signed in, the database; the reply is always
	 * success 1.
	 */
	public void setStorageItem(String command, JSONObject json, String callback)
			throws JSONException {
		String key = json.getString("key");
		String value = json.getString("value");
		storage.put(key, value);

		if (Session.getInstance().getCandidate() != null) {
			DatabaseHelper dh = DatabaseHelper.getInstance(activity);
			dh.saveKeyValue(key, value);
		}

		JSONObject rtjson = new JSONObject();
		rtjson.put("success", 1);
		sendScript(buildScript(command, callback, rtjson.toString()));

	}

	/**
	 * Lists every question of the current section by part, with the same part counts as
	 * getItemState. Question items expand to one entry per question, and item-type items give one
	 * entry using their display index and title.
	 */
	public void getQuestionList(final String command, final String callback)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("success", 1);
		JSONObject data = new JSONObject();
		json.put("data", data);
		JSONArray questions = new JSONArray();
		MtsForm mtsform = MtsForm.getInstance();
		Section section = mtsform.getCurrentSection();
		
		JSONObject questioncount = new JSONObject();
        int count = 0;
        Iterator<String> iter = section.getPartCounts().keySet().iterator();
        JSONObject partcount = new JSONObject();
        while (iter.hasNext())
        {
           String partid = iter.next();
           int partSize = section.getPartCounts().get(partid); 
           partcount.put(partid, partSize);
           count = count+ partSize;
           try {
			Thread.sleep(50L);
           } catch (InterruptedException e) {
           }
        }
		questioncount.put("partsCount", partcount);
		questioncount.put("sectionCount", count);
		data.put("questionCount", questioncount);
		

		for (Part part : section.getParts()) {
			JSONObject jsonpart = new JSONObject();
			jsonpart.put("id", part.getId());
			JSONArray items = new JSONArray();
			for (ItemGroup itemgroup : part.getGroups()) {
				// Exact class comparison, so only plain Item groups take this branch; other group
				// classes are walked through getItems.
				if (itemgroup.getClass() == Item.class) {
					Item item = (Item) itemgroup;
					if (item.isQuestion()) {
						if (item.getQuestions() != null) {
							for (Question question : item.getQuestions()) {
								JSONObject itemjson = new JSONObject();
								itemjson.put("questionNumber", question.getIndex());
								itemjson.put("reviewCode", question.getReviewCode());
								itemjson.put("isOpened", question.getOpened());
								itemjson.put("isFinished", question.getFinished());
								// Questions report their own opened and finished values, but
								// marked, open times and duration come from the enclosing item.
								itemjson.put("isMarked", item.getMarked());
								itemjson.put("openTimes", item.getOpenTimes());
								itemjson.put("openDuration", item.getOpenDuration());
								items.put(itemjson);
							}
						}
					} else if (item.isItem()){
						JSONObject itemjson = new JSONObject();
						itemjson.put("questionNumber", item.getDisplayIndex());
						itemjson.put("reviewCode", item.getTitle());
						itemjson.put("isOpened", item.getAnswerMode());
						itemjson.put("isFinished", item.getFinished());
						itemjson.put("isMarked", item.getMarked());
						itemjson.put("openTimes", item.getOpenTimes());
						itemjson.put("openDuration", item.getOpenDuration());
						items.put(itemjson);
					}
				} else {
					for (Item item : itemgroup.getItems()) {
						if (item.isItem()) {
							JSONObject itemjson = new JSONObject();
							itemjson.put("questionNumber", item.getDisplayIndex());
							itemjson.put("reviewCode", item.getTitle());
							itemjson.put("isOpened", item.getAnswerMode());
							itemjson.put("isFinished", item.getFinished());
							itemjson.put("isMarked", item.getMarked());
							itemjson.put("openTimes", item.getOpenTimes());
							itemjson.put("openDuration", item.getOpenDuration());
							items.put(itemjson);
						} else if (item.isQuestion()) {
							if (item.getQuestions() != null) {
								for (Question question : item.getQuestions()) {
									JSONObject itemjson = new JSONObject();
									itemjson.put("questionNumber", question.getIndex());
									itemjson.put("reviewCode", question.getReviewCode());
									itemjson.put("isOpened", question.getOpened());
									itemjson.put("isFinished", question.getFinished());
									itemjson.put("isMarked", item.getMarked());
									itemjson.put("openTimes", item.getOpenTimes());
									itemjson.put("openDuration", item.getOpenDuration());
									items.put(itemjson);
								}
							}
						}
					}
				}
			}
			jsonpart.put("items", items);
			questions.put(jsonpart);
		}
		data.put("questions", questions);
		sendScript(buildScript(command, callback, json.toString()));

	}

	public void closeApp(String command, JSONObject json, String callback) {
		app.stopAll();
	}

	public void acknowledge(String command, String callback) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("success", 1);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, json.toString());
		msg.sendToTarget();
	}

	/**
	 * Builds a dialog call for the page. $NO_RESPONSE_ITEM$ and $NO_RESPONSE_QUESTION$ in the text
	 * are replaced by the counts from the last prompt pass, and button fields are added only when
	 * given.
	 */
	String buildDialog(String type, String message, String okButtonText,
			String cancelButtonText, String defaultButton) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("type", type);
		json.put("message",message.replace("$NO_RESPONSE_ITEM$", ""+noResponseItems).replace("$NO_RESPONSE_QUESTION$", ""+noResponseQuestions));
		if (okButtonText != null) {
			json.put("okButtonText", okButtonText);
		}
		if (cancelButtonText != null) {
			json.put("cancelButtonText", cancelButtonText);
		}
		if (defaultButton != null) {
			json.put("defaultButton", defaultButton);
		}
		// The JSON goes in as an object literal, not a quoted string as in buildScript, so no
		// extra escaping is applied.
		return "javascript:MTS.util.showDialog(" + json.toString() + ")";
	}

	// 重置状态
	public void resetState(String command, String callback) throws JSONException {
		// The reply is sent before the pending dialog and command are dropped, so nothing queued
		// earlier is shown or replayed after this.
		JSONObject json = new JSONObject();
		json.put("success", 1);
		sendScript(buildScript(command, callback, json.toString()));
		pendingMessages = null;
		pendingPrompt = null;
	}

	/**
	 * Called when the page has dealt with a dialog. It shows the next pending dialog if there is
	 * one; otherwise it replays the stored command with the last argument false.
	 */
	public void flushPending(String command, String callback) throws JSONException {
		try {
			JSONObject json = new JSONObject();
			json.put("success", 1);
			sendScript(buildScript(command, callback, json.toString()));
			if (pendingMessages != null) {
				for (Iterator<DialogMessage> iterator = pendingMessages.iterator(); iterator
						.hasNext();) {

					DialogMessage msg = iterator.next();
					sendScript(buildDialog(
							 msg.getType(),
							 msg.getMessage(),
							 msg.getOkButtonText(),
							 msg.getCancelButtonText(), msg.getDefaultButton()));
					pendingMessages.remove(msg);
					// Returning here skips the clearing at the end, so the remaining dialogs and
					// the stored command survive until the last dialog is dealt with.
					return;

				}
			}
			// Only reached when no dialog is left; a null json is passed through as null, not as a
			// string.
			if (pendingPrompt != null) {
				jsInterface.invoke(pendingPrompt.command, pendingPrompt.json==null?null:pendingPrompt.json.toString(),
						pendingPrompt.callback,false);
			}
		}
		catch(Exception ex)
		{
			FileLog.logException(TAG,ex);
		}
		pendingMessages = null;
		pendingPrompt = null;

	}

	public void getOsInfo(String command, final String callback)
			throws JSONException {
		JSONObject json = new JSONObject();
		json.put("success", 1);
		json.put("os", "android");

		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, json.toString());
		msg.sendToTarget();

	}

	private void clearFile(String filepath) {
	}

	/**
	 * Walks the name's segments, split on / or \, keeping a depth count: a name segment adds one,
	 * ".." subtracts one, and empty or "." segments are ignored. "a/../../b" goes 1, 0, -1 and is
	 * rejected, while "a/./b" passes. A null name is rejected.
	 */
	private static boolean isWithinBase(String name) {
		if (name == null) {
			return false;
		}
		int depth = 0;
		for (String part : name.split("[/\\\\]")) {
			if (part.equals("..")) {
				if (--depth < 0) {
					return false;
				}
			} else if (!part.isEmpty() && !part.equals(".")) {
				depth++;
			}
		}
		return true;
	}

	public void showTuner(String command, String callback) throws JSONException {
      activity.getPollHandler().sendEmptyMessage(19);
      JSONObject json = new JSONObject();
      json.put("success", 1);
      sendScript(buildScript(command, callback, json.toString()));
	}

	public void setJsInterface(JavaScriptInterface javaScriptInterface) {
		this.jsInterface = javaScriptInterface;

	}
	
	/**
	 * Reports device details from AppConfig; "displays" sits at the top level of the reply, beside
	 * "data" rather than inside it.
	 */
	public void getDeviceInfo(String command, String callback) throws JSONException {
		JSONObject json = new JSONObject();
		AppConfig deviceInfo = AppConfig.getInstance();
		json.put("success", 1);
		JSONObject data = new JSONObject();
		data.put("deviceID",deviceInfo.getDeviceId());
		data.put("os",deviceInfo.getOs());
		data.put("osversion",deviceInfo.getOsVersion());
		data.put("is64BitOS",deviceInfo.is64BitOs());
		data.put("userAgnet", deviceInfo.getUserAgent());
		data.put("ip", PrefUtil.getIpAddress(app));
		data.put("language",deviceInfo.getLanguage());
		data.put("region",deviceInfo.getRegion());
		data.put("zoom",deviceInfo.getZoom());
		data.put("version",deviceInfo.getVersion());
		data.put("remoteIP","");
		data.put("mtsType","online");
		data.put("deviceType",deviceInfo.isPad()?"tablet":"phone");	
		
		JSONArray displayArray = new JSONArray();
		if(deviceInfo.getDisplays() != null) {
			for(AppConfig.Display display : deviceInfo.getDisplays()) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("width", display.getWidth());
				jsonObject.put("height", display.getHeight());
				jsonObject.put("primary", display.isPrimary());
				displayArray.put(jsonObject);
			}
		}
		json.put("displays", displayArray);
		json.put("data", data);
		Message msg = new Message();
		msg.obj = buildScript(command, callback, json.toString());
		msg.what = 16;
		activity.getPollHandler().sendMessage(msg);
	}

	/**
	 * Holds one page command stopped by a prompt, with its parameters and callback, for replay by
	 * flushPending.
	 */
	class PendingCommand {
		String command;
		JSONObject json;
		String callback;
	}

	/**
	 * Maps the task type to one ApiClient call and returns its result: 0 login, 1 and 3 confirm
	 * with true, 2 confirm with false, 4 start-test status, 5 candidate started, 6 score. Any
	 * other type returns null.
	 */
	@Override
	public Object onRequest(int type, Object... params) throws Exception {
        ApiClient api = new ApiClient();
        ApiResult rt = null;
        switch (type) {
            case 0:
            	rt = api.login(Session.getInstance()
                        .getSessionCode(), params[0].toString());           
                break;

            case 1:
            	rt = api.confirmCandidate(Session.getInstance()
                        .getSessionCode(), Session.getInstance().getCandidate()
                        .getUuid(), true, app);
                break;
            case 2:
            	rt = api.confirmCandidate(Session.getInstance()
                        .getSessionCode(), Session.getInstance().getCandidate()
                        .getUuid(), false, app);            	
                break;
            case 3:
                rt = api.confirmCandidate(Session.getInstance()
                        .getSessionCode(), Session.getInstance().getCandidate()
                        .getUuid(), true, app);
                break;
            case 4:
                rt = api.getStartTestStatus(Session.getInstance().getCandidate()
                       .getUuid());
                break;
            case 5:
            	rt = api.candidateStarted(Session.getInstance().getCandidate()
                		.getUuid());
            	break;
            case 6:
            	rt = api.getScore(Session.getInstance().getCandidate()
            			.getUuid());
            	break;
        }
        return rt;
	}

	/**
	 * Reads the ApiResult from params[1] and passes it to the handler for the same type; each
	 * handler's exceptions are logged, and the loading indicator is hidden in finally whichever
	 * branch ran.
	 */
	@Override
	public void onSuccess(int type, Object... params) {
		ApiResult result = (ApiResult) params[1];
		try {
		switch(type) {
		case 0:
			try {
				handleSignInResult(result);
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			}

			break;
		case 1:
			try {
				handleFormResult(result, false);
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			}
			break;
		case 2:
			try {
				handleLogout(result);
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			}
			break;
		case 3:
        	try {
				handleFormResult(result, true);
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			}
        	break;
        case 4:
        	try {
				handleStartTestStatus(result);
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			}
			break;
		case 5:
			try{
				handleStartResult(result);
				}catch (Exception ex) {
					FileLog.logException(TAG, ex);
				}
			break;
		case 6:
			try {
				handleScoreResult(result);
			} catch (Exception ex) {
				FileLog.logException(TAG, ex);
			}
			break;
		}
		} finally {
			activity.hideLoading();
		}
	}

	/**
	 * Posts message 32 whatever the request type was.
	 */
	@Override
	public void onNoNetwork(int type) {
		activity.getPollHandler().obtainMessage(32).sendToTarget();
	}
	
    /**
     * Sets the Scoring state, reloads and loads page 0, then replies success to the page.
     */
    public void startScoring(String command, String callback) throws JSONException {
    	StateManager.setState(app, ExamState.Scoring);
        activity.reloadPage();
    	activity.loadPage(0, true);
    	Message msg = activity.getPollHandler().obtainMessage(16);
    	JSONObject json = new JSONObject();
    	json.put("success", 1);
    	msg.obj = buildScript(command, callback, json.toString());
		msg.sendToTarget();
    }
    
    /**
     * Parses the candidate's stored score JSON; showScoreType 1–5 picks which single score field
     * is copied, and any other value leaves only the candidate id and name.
     */
    public void getScore(String command, String callback) throws JSONException {
    	  Candidate candidate = Session.getInstance().getCandidate();
          String score = candidate.getScore();
          JSONObject jsondata = new JSONObject(score);
          int showScoreType = jsondata.getInt("showScoreType");
          JSONObject data = new JSONObject();
          data.put("candidateId", jsondata.optString("candidateId"));
          data.put("candidateName", jsondata.optString("candidateName"));
          if(showScoreType == 1){
          	data.put("rawScore", jsondata.optString("rawScore"));
          } else if(showScoreType == 2) {
          	data.put("scaledScore", jsondata.optString("scaledScore"));
          } else if(showScoreType == 3) {
          	data.put("sumScaledAssessmentSectionScore",jsondata.optString("sumScaledAssessmentSectionScore"));
          } else if(showScoreType == 4) {
          	data.put("scaledSumScaledAssessmentSectionScore",jsondata.optString("scaledSumScaledAssessmentSectionScore"));
          } else if(showScoreType == 5) {
          	data.put("grade",jsondata.optString("grade"));
          }
          Message msg = activity.getPollHandler().obtainMessage(16);
          JSONObject json = new JSONObject();
          json.put("success", 1);
          json.put("data", data);
          msg.obj = buildScript(command, callback, json.toString());
     	  msg.sendToTarget();	
    }
    
    /**
     * Uses the same field choice as getScore, taken from the server result. A status of 0 sends no
     * reply; a failed request replies with success 0 and shows the error. Message 5 is posted in
     * every case.
     */
    private void handleScoreResult(ApiResult result) throws JSONException {
        if (result.isSuccess()) {
            JSONObject jsondata = result.getData();
            int status = jsondata.getInt("status");
            if(status != 0){
                int showScoreType = jsondata.getInt("showScoreType");
                JSONObject data = new JSONObject();
                data.put("candidateId", jsondata.optString("candidateId"));
                data.put("candidateName", jsondata.optString("candidateName"));
                if(showScoreType == 1){
                	data.put("rawScore", jsondata.optString("rawScore"));
                } else if(showScoreType == 2) {
                	data.put("scaledScore", jsondata.optString("scaledScore"));
                } else if(showScoreType == 3) {
                	data.put("sumScaledAssessmentSectionScore",jsondata.optString("sumScaledAssessmentSectionScore"));
                } else if(showScoreType == 4) {
                	data.put("scaledSumScaledAssessmentSectionScore",jsondata.optString("scaledSumScaledAssessmentSectionScore"));
                } else if(showScoreType == 5) {
                	data.put("grade",jsondata.optString("grade"));
                }
                Message msg = activity.getPollHandler().obtainMessage(16);
                JSONObject json = new JSONObject();
                json.put("success", 1);
                json.put("data", data);
                msg.obj = buildScript(lastCommand, lastCallback, json.toString());
           	    msg.sendToTarget();	
            }
        } else {
        	Message msg = activity.getPollHandler().obtainMessage(16);
            JSONObject json = new JSONObject();
            json.put("success", 0);
       	    msg.obj = buildScript(lastCommand, lastCallback, json.toString());
       	    msg.sendToTarget();
            activity.showError(result.getErrorNo(), result.getMessage());

        }
        activity.getPollHandler().obtainMessage(5)
		.sendToTarget();		
    }
    	
    
	/**
	 * On success the state becomes ExamIng, a form timer is set for the remaining time in
	 * milliseconds, and the form moves past the wait item and loads the next one.
	 */
	private void handleStartResult(ApiResult result) throws JSONException {
		if (result.isSuccess()) {
			StateManager.setState(app, ExamState.ExamIng);
			MtsForm mtsform = MtsForm.getInstance();
			try
			{
				TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, mtsform.getLeftTime()*1000L,"form://");
			}
			catch(Exception ex)
			{
				FileLog.logException(TAG,ex);
			}
			mtsform.nextItem();
			activity.loadUrl(mtsform.loadItemUrl(app),false);
		} else if (result.getErrorNo() == 1006) {
			activity.showErrorWithClick(result.getErrorNo(), result.getMessage(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getPollHandler()
                            .obtainMessage(25).sendToTarget();
                }
            });
		} else {
			activity.showError(result.getErrorNo(), result.getMessage());
		}
		activity.getPollHandler().obtainMessage(5)
		.sendToTarget();	
	}
	
	/**
	 * A successful status of 1 posts message 23 and any other status posts message 38; errors are
	 * handled as in handleStartResult.
	 */
	private void handleStartTestStatus(ApiResult result) throws JSONException{
		if (result.isSuccess()) {
			JSONObject json = result.getData();
			int status = json.getInt("status");
			if (status == 1) {
				activity.getPollHandler()
				.obtainMessage(23).sendToTarget();
			} else {
				activity.getPollHandler()
				.obtainMessage(38).sendToTarget();
			}
		} else if (result.getErrorNo() == 1006) {
			activity.showErrorWithClick(result.getErrorNo(), result.getMessage(), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.getPollHandler()
                            .obtainMessage(25).sendToTarget();
                }
            });
		} else {
			activity.showError(result.getErrorNo(), result.getMessage());
		}
	}

	/**
	 * Ignores the result's content: any successful reply to the rejection returns to Login and
	 * drops the candidate.
	 */
	private void handleLogout(ApiResult result) {
		StateManager.setState(app, ExamState.Login, false);
		Session.getInstance().clearCandidate();
		activity.reloadPage();
	}
	
	/**
	 * Builds the session candidate from the login data. A missing candidateID, uuid or
	 * candidateNumber throws and shows error 9206. Network failures show a message, errors from
	 * 9000 up show an error, and lower error numbers are sent to the page's signin callback.
	 */
	private void handleSignInResult(ApiResult result) throws JSONException {
		if (result.isSuccess()) {
				try {
					JSONObject data = result.getData();
					Session session = Session.getInstance();
					Candidate candidate = session.createCandidate();
					candidate.setCandidateID(data.getString("candidateID"));
					session.setUuid(data.getString("uuid"));
					candidate.setUuid(data.getString("uuid"));
					// In a special session the session uuid is replaced with a time-based value,
					// while the candidate keeps the server uuid.
					if (session.isSpecial()) {
						String uuid = "uuid"+System.currentTimeMillis()/1000L;
						session.setUuid(uuid);
						session.setUuid(uuid);
					}
					candidate.setCandidateNumber(data
							.getString("candidateNumber"));
					candidate.setDisplayName(data.optString("displayName"));
					candidate.setDob(data.optInt("dob"));
					candidate.setDuration(data.optString("duration"));
					candidate.setFirstName(data.optString("firstName"));
					candidate.setGender(data.optString("gender"));
					candidate.setIdentityNumber(data
							.optString("identityNumber"));
					candidate.setIdentityType(data.optInt("identityType"));
					candidate.setInitials(data.optString("initials"));
					candidate.setLastName(data.optString("lastName"));
					candidate.setSeat(data.optString("seat"));
					candidate.setStartTime(data.optInt("startTime"));
					candidate.setSubject(data.optString("subject"));
					candidate.setCandidateID(data.optString("candidateID"));
					candidate.setField1(data.optString("field1"));
					candidate.setField2(data.optString("field2"));
					candidate.setField3(data.optString("field3"));
					candidate.setMail(data.optString("mail"));
					candidate.setPhone1(data.optString("phone1"));
					candidate.setPhone2(data.optString("phone2"));
					String path = null;
					// A special session with a from-email overrides the mail from the server; the
					// photo URI is stored only when a photo object is present.
					JSONObject photo = data.optJSONObject("photo");
					if(session.isSpecial()&&session.getFromEmail()!=null)
					{
						candidate.setMail(session.getFromEmail());
					}
					if (photo != null) {
						path = photo.getString("photoURI");
						candidate.setPhotoURI(path);
					}
					StateManager.setState(app, ExamState.ExInfo, false);
					MtsForm.getInstance();
					activity.reloadPage();
				} catch (Exception ex) {
					activity.showError(9206,
							activity.getString(R.string.internalerror_msg));
				}
		} else if (result.isFailed()) {
			activity.showMessage(app.getString(R.string.web_badnetwork));
		} else if (result.getErrorNo() >= 9000) {
			activity.showError(result.getErrorNo(), result.getMessage());
		} else {
			// 通知js，登录失败
			JSONObject json = new JSONObject();
			json.put("success", 0);
			json.put("errorno", result.getErrorNo());
			
			Message msg = new Message();
			msg.what = 16;
			msg.obj = buildScript("signin", PageUrls.getInstance().getSkin(), json.toString());
			activity.getPollHandler().sendMessage(msg);
		}
	}
	/**
	 * Handles the confirmation result. It may schedule a start timer, then stores the form details
	 * on the candidate and in the local database, and starts unpacking the form. The FormManager
	 * reports back through onLoadFinished.
	 */
	private void handleFormResult(final ApiResult result, boolean islive) throws Exception {
		if (result.isSuccess()) {
			try {
				JSONObject data = result.getData();
				JSONObject sessionJsonObject = data.getJSONObject("session");
				
				Session session = Session.getInstance();
				Candidate candidate = session.getCandidate();
				int status = sessionJsonObject.getInt("status");
				session.setStatus(status);

				int diff = sessionJsonObject.optInt("diff",0);
				FileLog.logDebug(TAG,"剩余开始考试时间(秒)："+diff);
				// Status 11 with start type 1 schedules a call after diff seconds; status 1 with
				// start type 1 after one second. Status 26 goes to Winding and stops before any
				// form data is read.
				if(session.getStatus()==11)
				{
			        if(session.getStartType()==1) {
			        	TimeCallClient.getInstance().addTimeCall(candidate.getUuid(), 1, true, diff*1000);
			        }
			    }
				else if(session.getStatus()==1)
				{
					if(session.getStartType()==1) {
			           TimeCallClient.getInstance().addTimeCall(candidate.getUuid(), 1, true, 1000L);
			        }
				}
				else
				if(session.getStatus() == 26)
				{
					StateManager.setState(app, ExamState.Winding);
					activity.getPollHandler().obtainMessage(0).sendToTarget();
					return;
				}

			    // getString, getInt and getLong throw if these keys are missing, and the catch
			    // below shows error 9207; only reduce_time is optional, defaulting to -1.
			    long latetime = data.getLong("lateTime");
				String msgMintime = data.getString("msgMinTime");
				int minTime = data.getInt("minTime");
				JSONObject form = data.getJSONObject("form");
				String formid = form.getString("id");
				String password = form.getString("password");
				long shuffle = data.getLong("shuffle");
				long reduceTime = data.optLong("reduce_time", -1L);
				candidate.setShuffle("" + shuffle);
				candidate.setForm(formid);
				candidate.setPassword(password);
				candidate.setServerURL(data.getString("serverURL"));
				candidate.setMinTime(minTime);
				candidate.setMsgMinTime(msgMintime);
				candidate.setLateTime(latetime);
				candidate.setStatus(0);
				session.setUuid(candidate.getUuid());
			
				TestonlineDatabase testonlineData = TestonlineDatabase
						.getInstance(activity);
				testonlineData.saveSession(session);
				Candidate storedCandidate = testonlineData.findCandidate(Session
						.getInstance().getCandidate().getUuid());
				// A stored candidate with status 1536 skips unpacking and goes to Winding;
				// otherwise the candidate is saved and the Extract state is set before unpacking.
				if (storedCandidate != null
						&& (storedCandidate.getStatus() == 1536)) {
						StateManager.setState(app, ExamState.Winding);
						activity.reloadPage();
						activity.getPollHandler().sendEmptyMessage(0);					
				} else {
					testonlineData.saveCandidate(Session.getInstance()
							.getCandidate());
					testonlineData.closeDatabase();
					FileUtils.createResponsesDir();
					StateManager.setState(app, ExamState.Extract);
					if(islive) 
					{
						activity.reloadLivePage();
					}
					else
					{
						activity.reloadPage();
					}
					// The stored password is decrypted with the app secret only for this unpack;
					// the candidate keeps the encrypted form.
					password = Base64Codec.decrypt(
							password, AppConfig.getInstance().getSecret());
					FormManager formManager = new FormManager(password);
					formManager.start(this,reduceTime,shuffle,latetime);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				activity.showError(9207,
						activity.getString(R.string.internalerror_msg));
			}
		} else {
			activity.showError(result.getErrorNo(), result.getMessage());
		}
	}

	/**
	 * Hides loading and posts message 7 with the text "error:" followed by the error.
	 */
	@Override
	public void onRequestError(int type, String error) {
		activity.hideLoading();
		Message msg = new Message();
		msg.what = 7;
		msg.obj = "error:" + error;
		activity.getPollHandler().sendMessage(msg);
	}

	/**
	 * Runs when the form has been unpacked. On success it loads the form with the candidate's
	 * shuffle seed and, once loading completes, applies late time and sets the exam state from the
	 * section's test status. An onerror call does nothing here.
	 */
	@Override
	public void onLoadFinished(final boolean rt,Stack stack,boolean onerror) {

		if(!onerror)
		{
			if (rt) 
			{			
			   try
			   {
				   // The caller is expected to leave the late time, as a Long, on top of the
				   // stack.
				   final long latetime = (Long) stack.pop();
				   Candidate candidate = Session.getInstance().getCandidate();
				   final MtsForm mtsform = MtsForm.getInstance();
				   mtsform.setRandomSeed(candidate.getShuffle());
			       
				   mtsform.startLoad(
					   new LoadListener() {
						  @Override
						  public void onComplete(boolean rt,Stack stack) {
							  MtsForm mtsform = MtsForm.getInstance();
							  handleLateTime(latetime);
							  Section section = mtsform.getCurrentSection();
							  // Ready and wait sections map to Ready and WaitExam; an official
							  // section maps to ExamIng and gets section, form and prompt timers;
							  // a finished section leaves the state as it is.
							  if (section.getTestStatus() == TestStatus.ready) {
								  StateManager.setState(app, ExamState.Ready);
							  } else if (section.getTestStatus() == TestStatus.wait) {
								  if(mtsform.isWaitItem()) {
									  StateManager.setState(app, ExamState.WaitExam);
								  } else {
								  StateManager.setState(app, ExamState.WaitExam);
								  }
							  } else if (section.getTestStatus() == TestStatus.official) {
								  StateManager.setState(app, ExamState.ExamIng);						
								  try
								  {
									 TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, section.getCurrentDuration()*1000L, "section://"+section.getId());
									 TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, mtsform.getLeftTime()*1000L,"form://");
								     if(section.getPrompts()!=null)
									 {
										for(int i = 0;i<section.getPrompts().size();i++)
										{
											Prompt prompt = section.getPrompts().get(i);
											if(prompt.getType() == 2||prompt.getType()==20)
											{
												// Prompt delays follow the same rule as in
												// submitItem: a delay of zero or less becomes 5 s,
												// or the prompt is skipped when its time is 10 s or
												// more past the section duration.
												long duration = section.getCurrentDuration()-prompt.getTime();
												if(duration<=0L)
												{
													if(prompt.getTime()-section.getCurrentDuration()>=10L)
													{
														continue;
													}
													duration = 5L;
												}
												TimeCallClient.getInstance().addTimeCall(Session.getInstance().getUuid(), 0, true, 1000L*duration,"section://"+section.getId(),"prompt://"+prompt.getId());
											}
										}
									 }
								  }
								  catch(Exception ex)
								  {
									FileLog.logException(TAG,ex);
								  }

							  } else if (section.getTestStatus() == TestStatus.finish) {
								  
							  }
							  activity.reloadPage();
						  }
						  @Override
						  public void onError(Exception ex){
							  
						  }
						  @Override
						  public  void onProgress(long id,long total) {
						  }
					  },new Object[]{}
				  );
			   }
			   catch(Exception ex)
			   {
				  FileLog.logException(TAG,ex);   
			   }
			} 
			else 
			{
				  // Unpacking failed: posts message 7 with internal error 9215, then message 25.
				  FileLog.logVerbose(TAG, "试卷解压失败");
				  Message msg = activity.getPollHandler().obtainMessage(7);
				  msg.obj = activity.getErrorMessage(activity.getString(R.string.internalerror_msg),9215);	
				  msg.sendToTarget();				
				  activity.getPollHandler().obtainMessage(25).sendToTarget();	
			}
		}

	}

    /**
     * Restores timing after a load. With no saved current item, late time is taken from the form
     * and the section time left is recorded on the candidate, then saved times are reset. With a
     * saved item, the saved form timing is restored and that item's times are decremented.
     */
    private void  handleLateTime(long latetime)
    {
		StateDataBaseHelper dataBaseHelper = StateDataBaseHelper.getInstance(app);
		String itemid = dataBaseHelper.getCurrentItem();
		MtsForm mtsform = MtsForm.getInstance();
		Item item = mtsform.findItem(itemid);
	    try
	    {
			ExamTimeManager time = ExamTimeManager.getInstance();
			if(item==null) {
				if (latetime > 0L) {
					Section section = mtsform.deductTime(latetime);
					if(section != null){
						// The value stored as late time is the section time still left, duration
						// minus current duration, after the deduction.
						long remaining = section.getDuration() - section.getCurrentDuration();
						Candidate candidate = Session.getInstance().getCandidate();
					    candidate.setLateTime(remaining);
					    TestonlineDatabase testonlineData = TestonlineDatabase
								.getInstance(activity);
					    testonlineData.updateCandidate(candidate);
					    testonlineData.closeDatabase();
					}
				}
				time.clearSavedData(app);
				time.saveTime(app);
			} else {
			 time.saveForm(app);
			 time.restoreForm(app);
			 time.saveMtsForm(app);
			 item.decrementTimes();
			}
		}
		catch(Exception ex){
			FileLog.logException(TAG,ex);
		}			    
	     
    }

	/**
	 * Replies with the test name and sponsor; the logo field is always an empty string.
	 */
	public void getSessionInfo(String command, String callback) throws JSONException {
		JSONObject json = new JSONObject();
	 
		json.put("success", 1);
		JSONObject data = new JSONObject();
		Session session = Session.getInstance();
		data.put("name", session.getTestName());
		data.put("sponsor", session.getSponsor());
		data.put("logo", "");
		json.put("data", data);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback,json.toString());
		msg.sendToTarget();	
	}
	
	/**
	 * Replies success first, then posts message 25.
	 */
	public void returnToStart(String command, String callback) throws JSONException {
		JSONObject json = new JSONObject();
		 
		json.put("success", 1);
        Message msg = activity.getPollHandler().obtainMessage(16);
	    msg.obj = buildScript(command, callback,json.toString());
	    msg.sendToTarget();		
	    activity.getPollHandler().obtainMessage(25).sendToTarget();	
	}
	
	/**
	 * Passes the panel settings to the poll handler in a Bundle as message 33. x and y default to
	 * "0%", and the brush colour list is always empty. Missing width, height, maxFrame, current,
	 * bgColor or filePrefix throws before either message is sent.
	 */
	public void showPanel(String command, JSONObject json, String callback)
			throws JSONException {
        Message panelMsg= activity.getPollHandler().obtainMessage(33);
        Bundle data = new Bundle();
        data.putString("x",json.optString("x","0%"));
        data.putString("y",json.optString("y","0%"));
		data.putString("width",json.getString("width"));
		data.putString("height",json.getString("height"));
		data.putInt("maxFrame", json.getInt("maxFrame"));
		data.putInt("current",json.getInt("current"));	
		data.putString("bgColor", json.getString("bgColor"));
		data.putStringArray("brushColors", new String[]{});
		data.putString("name",json.getString("filePrefix"));
		panelMsg.setData(data);
		panelMsg.sendToTarget();	
		JSONObject jsonrt = new JSONObject();
		jsonrt.put("success", 1);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, jsonrt.toString());
		msg.sendToTarget();
	}
	
    /**
     * Posts message 35 with the file prefix, quality (default 100) and frame limit (default 5),
     * then replies success.
     */
    public void showCameraPanel(String command, JSONObject json, String callback)
			throws JSONException {
        Message cameraMsg = activity.getPollHandler().obtainMessage(35);
        Bundle data = new Bundle();
        data.putString("filePrefix",json.getString("filePrefix"));	
		data.putInt("quality", json.optInt("quality",100));
		data.putInt("maxFrame", json.optInt("maxFrame",5));
		cameraMsg.setData(data);
		cameraMsg.sendToTarget();	
		JSONObject jsonrt = new JSONObject();
		jsonrt.put("success", 1);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, jsonrt.toString());
		msg.sendToTarget();
	}
    
    /**
     * Replaces the session candidate with one built from the page's data, then starts task type 3.
     * That task sends the true confirmation, and onSuccess passes it to handleFormResult with the
     * live reload.
     */
    public void updateCandidate(String command, JSONObject json, String callback)
			throws JSONException {
			Session session = Session.getInstance();
			Candidate candidate = session.createCandidate();
			candidate.setCandidateID(json.getString("candidateID"));
			session.setUuid(json.getString("uuid"));
			candidate.setUuid(json.getString("uuid"));
			candidate.setCandidateNumber(json.getString("candidateNumber"));
			candidate.setDisplayName(json.optString("displayName"));
			candidate.setDob(json.optInt("dob"));
			candidate.setDuration(json.optString("duration"));
			candidate.setFirstName(json.optString("firstName"));
			candidate.setGender(json.optString("gender"));
			candidate.setIdentityNumber(json.optString("identityNumber"));
			candidate.setIdentityType(json.optInt("identityType"));
			candidate.setInitials(json.optString("initials"));
			candidate.setLastName(json.optString("lastName"));
			candidate.setSeat(json.optString("seat"));
			candidate.setStartTime(json.optInt("startTime"));
			candidate.setSubject(json.optString("subject"));
			candidate.setCandidateID(json.optString("candidateID"));
			candidate.setField1(json.optString("field1"));
			candidate.setField2(json.optString("field2"));
			candidate.setField3(json.optString("field3"));
			candidate.setMail(json.optString("mail"));
			candidate.setPhone1(json.optString("phone1"));
			candidate.setPhone2(json.optString("phone2"));
			// Unlike the other requests this uses tryExecute, and no reply is sent to the page
			// callback on any path.
			try {
                 resetTask();
                 task.setType(3);
                 task.tryExecute();
		         activity.getPollHandler().obtainMessage(4)
		         .sendToTarget();			
		     }
		     catch(Exception ex)
		     {	
			
		     }
			
    }

	/**
	 * Posts message 36 and nothing else.
	 */
	public void refreshUrl() {
		activity.getPollHandler().obtainMessage(36).sendToTarget();
	}
	
	/**
	 * Starts task type 4 and replies success at once; the server result arrives later through
	 * handleStartTestStatus.
	 */
	public void checkStartTestStatus(String command, String callback) throws JSONException {
		try
		{
			resetTask();
			task.setType(4);
			task.tryExecute();		
			activity.showLoading();
		}
		catch(Exception ex){
			
		}
		JSONObject jsonrt = new JSONObject();
		jsonrt.put("success", 1);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, jsonrt.toString());
		msg.sendToTarget();
	}
		
	/**
	 * Measures the content, then reports the web view height converted from px to dp;
	 * getViewportHeight reports the same figure.
	 */
	public void getContentHeight(String command, String callback) throws JSONException {
		activity.measureContent();
		JSONObject json = new JSONObject();	 
		json.put("success", 1);
		json.put("height",NetworkUtil.pxToDp(activity,activity.getWebViewHeight())) ;
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback,json.toString());
		msg.sendToTarget();	
	}
	
	public void getViewportHeight(String command, String callback) throws JSONException {
		activity.measureContent();
		JSONObject json = new JSONObject();	 
		json.put("success", 1);
		json.put("height",NetworkUtil.pxToDp(activity,activity.getWebViewHeight())) ;
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback,json.toString());
		msg.sendToTarget();	
	}
	
	/**
	 * Type 91 returns the cached file path of the session logo, and type 101 the activity's open
	 * URI, with target "_blank" for open modes 0 and 1 and "_self" otherwise. "args" must be
	 * present but is not used.
	 */
	public void getUriInfo(String command, JSONObject json, String callback) throws JSONException {
		// type,args
		int type = json.getInt("type");
		json.getString("args");
		JSONObject jsonrt = new JSONObject();
		jsonrt.put("success", 1);
		JSONObject data = new JSONObject();
		data.put("type", type);
		switch(type) {
		case 91:
			data.put("uri", ImageLoader.getInstance().getDiskCache().get(Session.getInstance().getLogo().getUri()).getAbsolutePath());
			data.put("target", "");
			break;
		case 101:
			data.put("uri", activity.getOpenUri());
			data.put("target", (activity.getOpenMode() == 0 || activity.getOpenMode() == 1) ? "_blank" : "_self");
			break;
		}
		jsonrt.put("data", data);
		Message msg = activity.getPollHandler().obtainMessage(16);
		msg.obj = buildScript(command, callback, jsonrt.toString());
		msg.sendToTarget();
	}
	
	/**
	 * Posts message 9, then replies success to the page.
	 */
	public void stopPlayAudio(String command, String callback) throws JSONException {
		activity.getPollHandler().obtainMessage(9).sendToTarget();	

        JSONObject json = new JSONObject();	 
        json.put("success", 1);
        sendScript(buildScript(command, callback, json.toString()));	
	}
	
}
