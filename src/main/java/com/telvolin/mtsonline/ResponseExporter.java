/*
 * Serialises the current session's candidate and every stored answer into one JSON object. It
 * either writes the text to responses.json under the responses directory or returns it as a
 * string. Both methods read the candidate and session code from the Session singleton and the
 * answer list from DatabaseHelper. Each builds formID, a candidate object and a responses array
 * with one object per answer. The field mapping is repeated in both, so any change must be made
 * twice or the file and the returned string will differ.
 */
package com.telvolin.mtsonline;

import android.content.Context;

import com.telvolin.mtsonline.database.DatabaseHelper;
import com.telvolin.mtsonline.model.Answer;
import com.telvolin.mtsonline.model.Candidate;
import com.telvolin.mtsonline.model.Session;
import com.telvolin.mtsonline.util.FileUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseExporter {

    /**
     * Returns whatever FileUtils.writeFileToPath reports. A failure while reading data or building
     * JSON propagates as an exception before the write, which is the last step.
     */
    public static boolean saveResponses(Context context) throws Exception{

        Session session = Session.getInstance();

        Candidate candidate = session.getCandidate();
        JSONObject data = new JSONObject();
        // A null candidate from the session throws NullPointerException here, before any output is
        // produced.
        data.put("formID", candidate.getForm());
        JSONObject candidateJson = new JSONObject();
        JSONArray responsesArray = new JSONArray();

        candidateJson.put("name", candidate.getDisplayName());
        candidateJson.put("gender", candidate.getGender());
        candidateJson.put("dob", candidate.getDob());
        // testNumber is taken from the session's code, not from the candidate.
        candidateJson.put("testNumber", session.getSessionCode());

        // 添加响应信息
        DatabaseHelper dataBaseHelper = DatabaseHelper.getInstance(context);
        List<Answer> answerList = dataBaseHelper.getAnswers();
        // With no stored answers, the loop does nothing and "responses" still holds an empty
        // array.
        for (Answer answer : answerList) {
            JSONObject jsonanswer = new JSONObject();
            jsonanswer.put("id", answer.getId());
            jsonanswer.put("sectionID", answer.getSectionID());
            jsonanswer.put("itemNO", answer.getItemNO());
            jsonanswer.put("itemID", answer.getItemID());
            jsonanswer.put("answer", answer.getAnswerArray());
            jsonanswer.put("marked", answer.getIsMarked());
            jsonanswer.put("finished", answer.getIsFinished());
            jsonanswer.put("path", answer.getPath());
            jsonanswer.put("totalTimes", answer.getTotalTimes());
            jsonanswer.put("totalDuration", answer.getTotalDuration());
            jsonanswer.put("time", answer.getUtcTimeStamp());
            responsesArray.put(jsonanswer);
        }

        data.put("candidate", candidateJson);
        data.put("responses", responsesArray);

        // The name is fixed, so every call writes to the same file in the responses directory.
        String fileName = "responses.json";
        String filePath = FileUtils.getResponsesDir();

        return FileUtils.writeFileToPath(fileName, filePath, data.toString());
    }


    /**
     * Builds exactly the same object as saveResponses but returns its text instead of writing it,
     * leaving the caller to store or send it.
     */
    public static String buildResponseJson(Context context) throws Exception{

        Session session = Session.getInstance();

        Candidate candidate = session.getCandidate();
        JSONObject data = new JSONObject();
        data.put("formID", candidate.getForm());
        JSONObject candidateJson = new JSONObject();
        JSONArray responsesArray = new JSONArray();

        candidateJson.put("name", candidate.getDisplayName());
        candidateJson.put("gender", candidate.getGender());
        candidateJson.put("dob", candidate.getDob());
        candidateJson.put("testNumber", session.getSessionCode());

        // 添加响应信息
        DatabaseHelper dataBaseHelper = DatabaseHelper.getInstance(context);
        List<Answer> answerList = dataBaseHelper.getAnswers();
        for (Answer answer : answerList) {
            JSONObject jsonanswer = new JSONObject();
            jsonanswer.put("id", answer.getId());
            jsonanswer.put("sectionID", answer.getSectionID());
            jsonanswer.put("itemNO", answer.getItemNO());
            jsonanswer.put("itemID", answer.getItemID());
            jsonanswer.put("answer", answer.getAnswerArray());
            jsonanswer.put("marked", answer.getIsMarked());
            jsonanswer.put("finished", answer.getIsFinished());
            jsonanswer.put("path", answer.getPath());
            jsonanswer.put("totalTimes", answer.getTotalTimes());
            jsonanswer.put("totalDuration", answer.getTotalDuration());
            jsonanswer.put("time", answer.getUtcTimeStamp());
            responsesArray.put(jsonanswer);
        }

        data.put("candidate", candidateJson);
        data.put("responses", responsesArray);

        return data.toString();
    }

}
