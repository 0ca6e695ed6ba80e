/*
 * Builds the test-module data from server responses: parserTestList fills test summaries,
 * parserAnsList fills questions with their options, parserResult fills a scored result with
 * per-detail question outcomes, and parserRule reads rule flags from XML. The list parsers append
 * into caller-supplied lists instead of returning new ones. Failures reach the caller in two ways:
 * parserTestList and parserRule send a Handler message (1 and 4 respectively), while parserAnsList
 * and parserResult let JSONException propagate.
 */
package com.jalnorio.jpushdemo.engine;

import android.os.Handler;
import android.util.Log;
import android.util.Xml;

import com.jalnorio.jpushdemo.domain.AnsDetails;
import com.jalnorio.jpushdemo.domain.AnsItem;
import com.jalnorio.jpushdemo.domain.AnsListItem;
import com.jalnorio.jpushdemo.domain.AnsOption;
import com.jalnorio.jpushdemo.domain.AnsQuestion;
import com.jalnorio.jpushdemo.domain.AnsResult;
import com.jalnorio.jpushdemo.domain.AnsRule;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class TestsEngine {
	/**
	 * 解析
	 */
	public static void parserTestList(String json, Handler handler,
			ArrayList<AnsListItem> data) {

		try {

			JSONObject job = new JSONObject(json);

			// A nonzero errorCode is turned into an exception so it takes the same path as
			// malformed JSON: message 1 to the handler, and since this check precedes the loop, no
			// items are added.
			int errorcode = job.getInt("errorCode");
			if (errorcode != 0) {
				throw (new Exception("request fail"));
			}
			JSONObject page = job.getJSONObject("page");
			JSONArray items = page.getJSONArray("items");
			AnsListItem ansitem = null;
			// Each element of page.items becomes one AnsListItem; every key read is required,
			// because getString and getInt throw when a key is missing or getInt cannot read a
			// number.
			for (int i = 0; i < items.length(); i++) {

				JSONObject itemobj = (JSONObject) items.get(i);
				ansitem = new AnsListItem();
				ansitem.endDate = itemobj.getString("endDate");

				ansitem.finalScore = itemobj.getString("finalScore");
				ansitem.hasRedoNum = itemobj.getInt("hasRedoNum");
				ansitem.id = itemobj.getString("id");
				ansitem.questionCount = itemobj.getInt("questionCount");
				ansitem.redo_num = itemobj.getInt("redo_num");
				ansitem.redo_type = itemobj.getInt("redo_type");
				ansitem.startDate = itemobj.getString("startDate");
				ansitem.title = itemobj.getString("title");
				ansitem.type = itemobj.getString("type");
				data.add(ansitem);

			}

		} catch (Exception e) {
			// Items parsed before a failing element stay in data, so the list can be partial when
			// message 1 arrives.
			handler.sendEmptyMessage(1);
			e.printStackTrace();
		}

	}

	/**
	 * errorCode is not checked here; a missing key or wrong type throws JSONException to the
	 * caller after any earlier items were already appended to data.
	 */
	public static void parserAnsList(String json, Handler handler,
			ArrayList<AnsItem> data) throws JSONException {
		JSONObject job = new JSONObject(json);
		JSONObject page = job.getJSONObject("page");
		JSONArray items = page.getJSONArray("items");

		AnsItem ansitem = null;
		for (int i = 0; i < items.length(); i++) {

			JSONObject itemobj = (JSONObject) items.get(i);
			ansitem = new AnsItem();
			ansitem.index = itemobj.getInt("index");
			ansitem.questionId = itemobj.getString("questionId");

			ansitem.title = itemobj.getString("title");

			ansitem.type = itemobj.getString("type");

			// Options go into the AnsItem's own options list, which is not created here and so
			// must already exist on a new AnsItem.
			JSONArray options = itemobj.getJSONArray("options");
			for (int j = 0; j < options.length(); j++) {
				JSONObject itemopt = (JSONObject) options.get(j);
				AnsOption option = new AnsOption();
				option.content = itemopt.getString("content");
				option.id = itemopt.getString("id");
				ansitem.options.add(option);
			}
			data.add(ansitem);

		}

	}

	/**
	 * Walks the rule XML event by event: a testrole start tag creates the AnsRule and each later
	 * known tag sets one field from its text. testrole must come before the field tags, since
	 * assigning to a still-null rule throws and ends in message 4.
	 */
	public static AnsRule parserRule(InputStream in, Handler handler) {
		AnsRule rule = null;

		XmlPullParser xPullParser = Xml.newPullParser();
		try {

			xPullParser.setInput(in, "UTF-8");
			int eventType = xPullParser.getEventType();
			while ((eventType != XmlPullParser.END_DOCUMENT)) {
				switch (eventType) {

				// 文档开始
				case XmlPullParser.START_DOCUMENT:

					break;

				case XmlPullParser.START_TAG:
					if (xPullParser.getName().equals("testrole")) {
						rule = new AnsRule();
					} else if (xPullParser.getName().equals("localtest")) {
						// Boolean.valueOf yields true only for the text "true" in any case;
						// anything else gives false rather than an error.
						rule.localtest = Boolean.valueOf(xPullParser.nextText());
					} else if (xPullParser.getName().equals("scoreshownow")) {
						// Integer.valueOf throws on non-numeric text, which lands in the catch and
						// sends message 4.
						rule.scoreshownow = Integer.valueOf(xPullParser
								.nextText());
					} else if (xPullParser.getName().equals("showanswer")) {
						rule.showanswer = xPullParser.nextText();
					} else if (xPullParser.getName().equals(
							"onanswerbuttonclick")) {
						rule.onanswerbuttonclick = xPullParser.nextText();
					} else if (xPullParser.getName().equals(
							"showpointsofknowledge")) {
						rule.showpointsofknowledge = Boolean
								.valueOf(xPullParser.nextText());
					} else {
						break;
					}
					break;

				case XmlPullParser.END_TAG:

					// nextText already consumes the end tags of the field elements, so this runs
					// mainly for the closing testrole tag and the end tags of unknown elements.
					Log.e("SelfTestParser", rule.toString());

					break;

				}
				eventType = xPullParser.next();

			}

		} catch (Exception e) {
			e.printStackTrace();
			// Whatever rule was built before the failure, possibly null, is still returned after
			// message 4 is sent.
			handler.sendEmptyMessage(4);
		}

		return rule;
	}

	/**
	 * Fills the caller's AnsResult in place and returns that same object; a missing key throws
	 * JSONException, leaving ans partly filled.
	 */
	public static AnsResult parserResult(String argjson, AnsResult ans,
			Handler handler) throws JSONException {

		JSONObject job = new JSONObject(argjson);

		ans.allowshowanswer = job.getBoolean("allowshowanswer");
		ans.currentScore = job.getInt("currentScore");
		ans.maxScore = job.getInt("maxScore");
		ans.title = job.getString("title");
		ans.position = job.getString("position");
		ArrayList<AnsDetails> details = new ArrayList<AnsDetails>();
		// The details and questions lists are handed to setPoint and setQuestions while still
		// empty and filled afterwards, so entries reach the result through those references; for
		// details [{loreTitle, questions:[q1, q2]}] the result holds one AnsDetails with two
		// AnsQuestion entries.
		ans.setPoint(details);
		AnsDetails point = null;
		JSONArray detailarr = job.getJSONArray("details");
		for (int i = 0; i < detailarr.length(); i++) {
			point = new AnsDetails();
			JSONObject itemobj = (JSONObject) detailarr.get(i);
			point.loreTitle = itemobj.getString("loreTitle");

			JSONArray questionarr = itemobj.getJSONArray("questions");
			ArrayList<AnsQuestion> ques = new ArrayList<AnsQuestion>();
			point.setQuestions(ques);
			AnsQuestion question = null;
			for (int j = 0; j < questionarr.length(); j++) {
				question = new AnsQuestion();
				JSONObject quesobj = (JSONObject) questionarr.get(j);
				question.correctOption = quesobj.getString("correctOption");
				question.correctness = quesobj.getInt("correctness");
				question.questionIndex = quesobj.getInt("questionIndex");
				question.solution = quesobj.getString("solution");
				question.userOption = quesobj.getString("userOption");
				ques.add(question);

			}

			details.add(point);
		}

		return ans;
	}

}
