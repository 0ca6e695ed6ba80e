/*
 * Holds the app's server endpoint URLs as mutable public static strings that other code reads when
 * making requests. At class load, most endpoints are built by joining the SITE_LOCAL_URL prefix
 * with a fixed path; the test endpoints use SITE_URL instead. setUrl() then rewrites a large group
 * of these fields according to the value in current. updateUrl() overlays per-site addresses taken
 * from a LoginInfo.Site object. The fields are shared global state, so whichever of the two
 * methods runs last decides the values callers see.
 */
package com.jalnorio.data;

import com.jalnorio.jpushdemo.util.MyLog;

import org.apache.commons.lang3.StringUtils;

/**
 * Every member is static and the class keeps no per-instance state, so all readers in the process
 * see the same set of URLs.
 */
public class GlobalUrl {
	public static String SPATH;
	private static final String TAG = "GlobalUrl";
	/**
	 * Selects which branch of setUrl() runs: 1, 2 and 3 each rewrite a different set of fields.
	 * Any other value makes setUrl() change nothing.
	 */
	public static int current = 1;
	public static final String ceshiUserId = "1000000001";
	public static final String ceshiUserPass = "<TEST_PASSWORD>";
	public static int smMoreSize = 10;
	public static int larMoreSize = 7;
	/**
	 * SITE_URL and SITE_LOCAL_URL must stay declared above every field that concatenates them.
	 * Static initializers run in textual order, and a forward simple-name reference inside an
	 * initializer does not compile.
	 */
	public static String SITE_URL = "http://site.example";
	/**
	 * The prefix for most endpoint fields. Changing it at runtime does not update fields that were
	 * already built; only setUrl() with current == 1 rebuilds them from the new value.
	 */
	public static String SITE_LOCAL_URL = "http://site.example";

	/**
	 * Absolute address that none of the methods here reassign, so it keeps its initial value
	 * unless outside code writes it.
	 */
	public static String DETAIL_CONFIG_URL = "http://software.example/cms/res_base/software_example/privacy/config/site/appConfiguration.xml";
	
	public static  String SITE_CONFIG_URL = "http://software.example/cms/res_base/software_example/privacy/config/siteConfig.xml";

	/**
	 * Built once at class load. setUrl() reassigns it only in branch 2, and updateUrl() never
	 * touches it.
	 */
	public static  String LOGIN_URL = SITE_LOCAL_URL + "/center/mobile/mobileLogin_mobileLogin.action";

	/**
	 * Not derived from either prefix, and never reassigned by setUrl() or updateUrl().
	 */
	public static  String DOWNURL = "http://software.example/cms/mobileapp/index.htm";

	/**
	 * Each initial value here matches what setUrl() assigns in branch 1. Calling setUrl() with
	 * current == 1 and an unchanged SITE_LOCAL_URL therefore leaves these fields as they are.
	 */
	public static  String ARTICLE_LIST_URL = SITE_LOCAL_URL + "/cms/channel/api/getArticleList.do";

	public static  String TREE_CONTENT_URL = SITE_LOCAL_URL + "/cms/channel/api/getChnlsTree.do";

	public static  String ARTICLE_DETAIL_URL = SITE_LOCAL_URL + "/cms/article/api/getArticleContent.do";

	public static  String NOTIFY_CLICK_URL = SITE_LOCAL_URL + "/mobile/peBulletin_getContent.action";

	/**
	 * A full literal rather than a prefix join, so a change to SITE_LOCAL_URL does not affect it.
	 * Branch 1 of setUrl() resets it to this same literal.
	 */
	public static  String IDEA_FEED_URL = "http://question.example/mobile/mobileSuggestion.action";
	
	/**
	 * No method here reassigns the upload address, unlike IDEA_FEED_URL above.
	 */
	public static  String  IDEA_FEED_UPLOAD_URL = "http://question.example//mobile/mobileSuggestion_uploadFile.action";

	public static  String TEACH_PLAN_URL = SITE_LOCAL_URL + "/mobile/mobileElective.action";

	public static  String SCORE_SELECT_URL = SITE_LOCAL_URL + "/mobile/mobileCourseScore.action";

	public static  String UPDATE_URL = SITE_LOCAL_URL + "/center/mobile/mobileAppVersion.action";

	public static  String MARK_READ_URL = SITE_LOCAL_URL + "/mobile/peBulletin_markReaded.action";

	/**
	 * Reassigned only by branch 1 of setUrl(). Branches 2 and 3 and updateUrl() leave it alone.
	 */
	public static  String APK_DOWN_URL = SITE_LOCAL_URL + "/projects/android/app1.0.3.01234.apk";

	/**
	 * This endpoint can be replaced in three ways: by setUrl() branches 1, 2 or 3, or by
	 * updateUrl() when site.JGURL is not blank.
	 */
	public static  String CHECK_TOKEN_URL = SITE_LOCAL_URL + "/center/mobile/mobileLogin_checkToken.action";

	public static  String GET_MESSAGES_URL = SITE_LOCAL_URL + "/mobile/peBulletin.action";

	/**
	 * GET_RECORD and COMMIT_RECORD_URL can be overridden by updateUrl() from site.getRecordAct and
	 * site.commitRecordAct.
	 */
	public static  String GET_RECORD = SITE_LOCAL_URL + "/learning/mobile/mobileGetStudyRecord.action";
	public static  String COMMIT_RECORD_URL = SITE_LOCAL_URL + "/learning/mobile/mobileSyncStudyRecord.action";

	/**
	 * These three study endpoints are overridden by updateUrl() through getSite().
	 * GET_SELECTEDCOURSE_URL is overridden through its own inline check.
	 */
	public static  String STUDY_GETIMENUS_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudentStudy_getMenus.action";
	public static  String STUDY_GETIITEMS_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudentStudy_getItems.action";
	public static  String STUDY_GETRECORDS_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudentStudy_getRecords.action";
	public static  String GET_SELECTEDCOURSE_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudy.action";

	/**
	 * Every workspace endpoint in this block except GET_MYSELF_URL can be replaced by updateUrl()
	 * through getSite(). GET_MYSELF_URL keeps whatever setUrl() gave it.
	 */
	public static  String GET_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_getDynamics.action";
	public static  String GET_SELFDYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_getSelfDynamic.action";
	public static  String GET_MYATTENTION_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyAttention.action";
	public static  String GET_MYFANS_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyFans.action";
	/**
	 * Uses the same path as GET_SELFDYNAMIC_URL. The two are assigned separately, so updateUrl()
	 * can make them differ.
	 */
	public static  String GET_MYSELF_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_getSelfDynamic.action";
	public static  String PUBLISH_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_publishDynamic.action";
	public static  String TUIJIAN_FRIEND_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyRecommendFriends.action";
	public static  String FIND_FRIEND_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyFridends.action";
	public static  String ADD_ATTENTION_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_addAttention.action";
	public static  String CANEL_ATTENTION_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_cancelAttention.action";
	public static  String COMMENT_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_commentDynamic.action";
	public static  String DEL_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_delDynamic.action";
	public static  String GET_USERINFO_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileSpace_getStuInfo.action";
	public static  String SET_USERINFO_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileSpace_setStuInfo.action";

	/*****************************
	 * 提问接口调用
	 *****************************/
	public static  String SAVE_QUESTION_URL = SITE_LOCAL_URL + "/learning/u/answer/saveQuestion.json";
	/**
	 * The question-and-answer endpoints are rewritten by all three setUrl() branches but are never
	 * overridden by updateUrl().
	 */
	public static  String SAVE_ANSWER_URL = SITE_LOCAL_URL + "/learning/u/answer/saveAnswer.json";
	// 用于保存问题的收藏
	public static  String SAVE_COLLECTION_URL = SITE_LOCAL_URL + "/learning/u/answer/saveCollection.json";
	// 用于保存对收藏问题的删除
	public static  String REMOVE_COLLECTION_URL = SITE_LOCAL_URL + "/learning/u/answer/saveRemoveCollection.json";
	// 用于保存对问题回答的推荐 分为推荐和取消推荐
	public static  String RECOMMEND_ANSWER_URL = SITE_LOCAL_URL + "/learning/u/answer/saveRecommendAnswer.json";
	// 获取列表
	public static  String GET_QUESTION_URL = SITE_LOCAL_URL + "/learning/u/answer/getQuestions.json";
	// 获取问题的回答
	public static  String GET_ANSWER_URL = SITE_LOCAL_URL + "/learning/u/answer/getAnswerOfQuestion.json";
	// 上传附件
	public static  String SAVE_UOLOADFILE_URL = SITE_LOCAL_URL + "/learning/u/common/saveUploadFile.json";

	/*****************************
	 * 作业接口调用
	 * 
	 *****************************/
	public static  String GET_HOMEWORKLIST_URL = SITE_LOCAL_URL + "/learning/learn/learnHomeWork/queryHomeWorkStudentList.json"; // 获取作业状态列表

	/**
	 * The homework endpoints are rewritten by setUrl() branches 1 and 2 only; branch 3 and
	 * updateUrl() skip them.
	 */
	public static  String GET_HOMEWORKDETAIL_URL = SITE_LOCAL_URL + "/learning/learn/learnHomeWork/queryHomeWorkStudent.json"; // 获取作业详情

	public static  String SEND_HOMEWORK_URL = SITE_LOCAL_URL + "/learning/learn/learnHomeWork/saveOrUpdateHandInHomework.json"; // 保存学生交得作业

	/*****************************
	 * 签到调用
	 *****************************/

	public static  String GET_SIGN_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_querySignInByMonth.action";
	/**
	 * The sign-in and award-score endpoints follow the same rule as the homework ones: only
	 * branches 1 and 2 of setUrl() reassign them.
	 */
	public static  String SET_SIGN_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_signIn.action";
	public static  String GET_AWARDSCORE_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_queryAwardScore.action";
	public static  String SET_AWARDSCORE_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_saveAwardScore.action";

	/*****************************
	 * 测试调用
	 *****************************/
	public static  String GET_TEST_LIST = SITE_URL + "/learnspace/u/test/getTests.json";
	/**
	 * The test endpoints are built on SITE_URL, and no method here reassigns them, so they keep
	 * their class-load values.
	 */
	public static  String GET_TEST_ANS = SITE_URL + "/learnspace/u/test/getTestQuestions.json";
	public static  String SAVE_TEXT = SITE_URL + "/learnspace/u/test/saveTestAndGetTestResultDeatils.json"; // 提交测试
	public static  String SAVE_TEXT_FLAG = SITE_URL + "/learning/u/test/saveTestCommitFlag.json"; // 修改测试的提交标志
	

	/**
	 * Rewrites the endpoint fields for the environment chosen by current. It overwrites any values
	 * that updateUrl() set in the same fields, so updateUrl() has to run after it for site
	 * overrides to survive. It has no return value and only mutates static fields.
	 */
	public static void setUrl() {
		if (current == 1) {
			// Rebuilds each field from the current SITE_LOCAL_URL. For example, if SITE_LOCAL_URL
			// has been set to P, ARTICLE_LIST_URL becomes P +
			// "/cms/channel/api/getArticleList.do". LOGIN_URL is not rebuilt here.
			ARTICLE_LIST_URL = SITE_LOCAL_URL + "/cms/channel/api/getArticleList.do";

			TREE_CONTENT_URL = SITE_LOCAL_URL + "/cms/channel/api/getChnlsTree.do";

			ARTICLE_DETAIL_URL = SITE_LOCAL_URL + "/cms/article/api/getArticleContent.do";

			NOTIFY_CLICK_URL = SITE_LOCAL_URL + "/mobile/peBulletin_getContent.action";

			IDEA_FEED_URL = "http://question.example/mobile/mobileSuggestion.action";
			
			TEACH_PLAN_URL = SITE_LOCAL_URL + "/mobile/mobileElective.action";

			SCORE_SELECT_URL = SITE_LOCAL_URL + "/mobile/mobileCourseScore.action";

			UPDATE_URL = SITE_LOCAL_URL + "/center/mobile/mobileAppVersion.action";

			MARK_READ_URL = SITE_LOCAL_URL + "/mobile/peBulletin_markReaded.action";

			APK_DOWN_URL = SITE_LOCAL_URL + "/projects/android/app1.0.3.01234.apk";

			CHECK_TOKEN_URL = SITE_LOCAL_URL + "/center/mobile/mobileLogin_checkToken.action";

			GET_MESSAGES_URL = SITE_LOCAL_URL + "/mobile/peBulletin.action";

			GET_RECORD = SITE_LOCAL_URL + "/learning/mobile/mobileGetStudyRecord.action";
			COMMIT_RECORD_URL = SITE_LOCAL_URL + "/learning/mobile/mobileSyncStudyRecord.action";

			STUDY_GETIMENUS_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudentStudy_getMenus.action";
			STUDY_GETIITEMS_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudentStudy_getItems.action";
			STUDY_GETRECORDS_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudentStudy_getRecords.action";
			GET_SELECTEDCOURSE_URL = SITE_LOCAL_URL + "/learning/mobile/mobileStudy.action";

			GET_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_getDynamics.action";
			GET_MYATTENTION_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyAttention.action";
			GET_MYFANS_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyFans.action";
			GET_MYSELF_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_getSelfDynamic.action";

			GET_SELFDYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_getSelfDynamic.action";
			PUBLISH_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_publishDynamic.action";
			TUIJIAN_FRIEND_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyRecommendFriends.action";
			FIND_FRIEND_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_getMyFridends.action";
			ADD_ATTENTION_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_addAttention.action";
			CANEL_ATTENTION_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileFriendCircle_cancelAttention.action";

			COMMENT_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_commentDynamic.action";
			DEL_DYNAMIC_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileDynamic_delDynamic.action";

			GET_USERINFO_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileSpace_getStuInfo.action";
			SET_USERINFO_URL = SITE_LOCAL_URL + "/workspace/mobile/mobileSpace_setStuInfo.action";

			SAVE_QUESTION_URL = SITE_LOCAL_URL + "/learning/u/answer/saveQuestion.json";
			SAVE_ANSWER_URL = SITE_LOCAL_URL + "/learning/u/answer/saveAnswer.json";
			SAVE_COLLECTION_URL = SITE_LOCAL_URL + "/learning/u/answer/saveCollection.json";
			REMOVE_COLLECTION_URL = SITE_LOCAL_URL + "/learning/u/answer/saveRemoveCollection.json";
			RECOMMEND_ANSWER_URL = SITE_LOCAL_URL + "/learning/u/answer/saveRecommendAnswer.json";
			GET_QUESTION_URL = SITE_LOCAL_URL + "/learning/u/answer/getQuestions.json";
			GET_ANSWER_URL = SITE_LOCAL_URL + "/learning/u/answer/getAnswerOfQuestion.json";
			
			SAVE_UOLOADFILE_URL = SITE_LOCAL_URL + "/learning/u/common/saveUploadFile.json";
			
			GET_HOMEWORKLIST_URL  = SITE_LOCAL_URL + "/learning/learn/learnHomeWork/queryHomeWorkStudentList.json";
			
			GET_HOMEWORKDETAIL_URL  = SITE_LOCAL_URL + "/learning/learn/learnHomeWork/queryHomeWorkStudent.json";
			
			SEND_HOMEWORK_URL  = SITE_LOCAL_URL + "/learning/learn/learnHomeWork/saveOrUpdateHandInHomework.json";
			
			GET_SIGN_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_querySignInByMonth.action";
			
			SET_SIGN_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_signIn.action";
			
			GET_AWARDSCORE_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_queryAwardScore.action";
			
			SET_AWARDSCORE_URL = SITE_LOCAL_URL + "/mobile/mobileAwardScore_saveAwardScore.action";
			
		}else if(current == 2){
			// Assigns fixed absolute addresses that ignore both prefixes. This is the only branch
			// that reassigns LOGIN_URL. It does not reassign APK_DOWN_URL.
			MyLog.i("Global", "进来了");
			ARTICLE_LIST_URL = "http://inside.lms.demo.example/cms/channel/api/getArticleList.do";
			TREE_CONTENT_URL = "http://inside.lms.demo.example/cms/channel/api/getChnlsTree.do";
			ARTICLE_DETAIL_URL = "http://inside.lms.demo.example/cms/article/api/getArticleContent.do";
			IDEA_FEED_URL = "http://192.168.22.56:8080/mobile/mobileSuggestion.action";
			NOTIFY_CLICK_URL = "http://192.168.22.56/mobile/peBulletin_getContent.action";
			TEACH_PLAN_URL = "http://192.168.22.56/mobile/mobileElective.action";
			SCORE_SELECT_URL = "http://192.168.22.56/mobile/mobileCourseScore.action";
			UPDATE_URL =    "http://192.168.22.56/center/mobile/mobileAppVersion.action";
			MARK_READ_URL ="http://192.168.22.56/mobile/peBulletin_markReaded.action";
			CHECK_TOKEN_URL = "http://192.168.22.56/center/mobile/mobileLogin_checkToken.action";
			GET_MESSAGES_URL = 	"http://192.168.22.56/mobile/peBulletin.action"; 
			LOGIN_URL ="http://192.168.22.56/center/mobile/mobileLogin.action";
			
			GET_RECORD = "http://192.168.22.56/learning/mobile/mobileGetStudyRecord.action";
			
			COMMIT_RECORD_URL ="http://192.168.22.56/learning/mobile/mobileSyncStudyRecord.action";
			
			STUDY_GETIMENUS_URL = "http://192.168.22.56/learning/mobile/mobileStudentStudy_getMenus.action";
			STUDY_GETIITEMS_URL = "http://192.168.22.56/learning/mobile/mobileStudentStudy_getItems.action";
			STUDY_GETRECORDS_URL = "http://192.168.22.56/learning/mobile/mobileStudentStudy_getRecords.action";
			GET_SELECTEDCOURSE_URL = "http://192.168.22.56/learning/mobile/mobileStudy.action";
			
			GET_DYNAMIC_URL = "http://192.168.22.56/workspace/mobile/mobileDynamic_getDynamics.action";
			GET_MYATTENTION_URL = "http://192.168.22.56/workspace/mobile/mobileFriendCircle_getMyAttention.action";
			GET_MYFANS_URL = "http://192.168.22.56/workspace/mobile/mobileFriendCircle_getMyFans.action";
			GET_MYSELF_URL = "http://192.168.22.56/workspace/mobile/mobileDynamic_getSelfDynamic.action";
			GET_SELFDYNAMIC_URL = "http://192.168.22.56/workspace/mobile/mobileDynamic_getSelfDynamic.action";
			PUBLISH_DYNAMIC_URL = "http://192.168.22.56/workspace/mobile/mobileDynamic_publishDynamic.action";
			TUIJIAN_FRIEND_URL = "http://192.168.22.56/workspace/mobile/mobileFriendCircle_getMyRecommendFriends.action";
			FIND_FRIEND_URL = "http://192.168.22.56/workspace/mobile/mobileFriendCircle_getMyFridends.action";
			ADD_ATTENTION_URL = "http://192.168.22.56/workspace/mobile/mobileFriendCircle_addAttention.action";
			CANEL_ATTENTION_URL = "http://192.168.22.56/workspace/mobile/mobileFriendCircle_cancelAttention.action";
			COMMENT_DYNAMIC_URL = "http://192.168.22.56/workspace/mobile/mobileDynamic_commentDynamic.action";
			DEL_DYNAMIC_URL = "http://192.168.22.56/workspace/mobile/mobileDynamic_delDynamic.action";
			GET_USERINFO_URL = "http://192.168.22.56/workspace/mobile/mobileSpace_getStuInfo.action";
			SET_USERINFO_URL = "http://192.168.22.56/workspace/mobile/mobileSpace_setStuInfo.action";
			
			SAVE_QUESTION_URL = "http://192.168.22.56/learning/u/answer/saveQuestion.json";
			SAVE_ANSWER_URL = "http://192.168.22.56/learning/u/answer/saveAnswer.json";
			SAVE_COLLECTION_URL = "http://192.168.22.56/learning/u/answer/saveCollection.json";
			REMOVE_COLLECTION_URL = "http://192.168.22.56/learning/u/answer/saveRemoveCollection.json";
			RECOMMEND_ANSWER_URL = "http://192.168.22.56/learning/u/answer/saveRecommendAnswer.json";
			GET_QUESTION_URL = "http://192.168.22.56/learning/u/answer/getQuestions.json";
			GET_ANSWER_URL = "http://192.168.22.56/learning/u/answer/getAnswerOfQuestion.json";
			
			SAVE_UOLOADFILE_URL = "http://192.168.22.56/learning/u/common/saveUploadFile.json";
			
			GET_HOMEWORKLIST_URL  = "http://192.168.22.56/learning/learn/learnHomeWork/queryHomeWorkStudentList.json";
			
			GET_HOMEWORKDETAIL_URL  = "http://192.168.22.56/learning/learn/learnHomeWork/queryHomeWorkStudent.json";
			
			SEND_HOMEWORK_URL  = "http://192.168.22.56/learning/learn/learnHomeWork/saveOrUpdateHandInHomework.json";
			
			GET_SIGN_URL = "http://192.168.22.56/mobile/mobileAwardScore_querySignInByMonth.action";
			
			SET_SIGN_URL ="http://192.168.22.56/mobile/mobileAwardScore_signIn.action";
			
			GET_AWARDSCORE_URL ="http://192.168.22.56/mobile/mobileAwardScore_queryAwardScore.action";
			
			SET_AWARDSCORE_URL ="http://192.168.22.56/mobile/mobileAwardScore_saveAwardScore.action";
			
			
		}else if(current == 3){
			// Swaps the text of SITE_LOCAL_URL for SITE_URL inside each field's existing value, so
			// the result depends on what the fields hold at call time. String.replace changes
			// every occurrence and leaves a string without the target unchanged. For example, P +
			// "/mobile/x" becomes S + "/mobile/x" when P is SITE_LOCAL_URL and S is SITE_URL.
			IDEA_FEED_URL = IDEA_FEED_URL.replace(String.valueOf(SITE_LOCAL_URL),SITE_URL);
			NOTIFY_CLICK_URL = NOTIFY_CLICK_URL.replace(String.valueOf(SITE_LOCAL_URL),SITE_URL);
			TEACH_PLAN_URL = TEACH_PLAN_URL.replace(String.valueOf(SITE_LOCAL_URL),SITE_URL);
			
			// From here the branch does the same substitution through getCeshiUrl(). The article,
			// homework, sign-in, award-score and APK fields are left untouched in this branch.
			SCORE_SELECT_URL = getCeshiUrl(SCORE_SELECT_URL);
			
			UPDATE_URL  = getCeshiUrl(UPDATE_URL);
			
			MARK_READ_URL  = getCeshiUrl(MARK_READ_URL);
			
			CHECK_TOKEN_URL  = getCeshiUrl(CHECK_TOKEN_URL);
			
			GET_MESSAGES_URL  = getCeshiUrl(GET_MESSAGES_URL);
			
			GET_RECORD = getCeshiUrl(GET_RECORD);
			
			COMMIT_RECORD_URL = getCeshiUrl(COMMIT_RECORD_URL);

			STUDY_GETIMENUS_URL = getCeshiUrl(STUDY_GETIMENUS_URL);
			STUDY_GETIITEMS_URL = getCeshiUrl(STUDY_GETIITEMS_URL);
			STUDY_GETRECORDS_URL = getCeshiUrl(STUDY_GETRECORDS_URL);
			GET_SELECTEDCOURSE_URL = getCeshiUrl(GET_SELECTEDCOURSE_URL);
			
			GET_DYNAMIC_URL = getCeshiUrl(GET_DYNAMIC_URL);
			GET_MYATTENTION_URL = getCeshiUrl(GET_MYATTENTION_URL);
			GET_MYFANS_URL = getCeshiUrl(GET_MYFANS_URL);
			GET_MYSELF_URL = getCeshiUrl(GET_MYSELF_URL);
			GET_SELFDYNAMIC_URL = getCeshiUrl(GET_SELFDYNAMIC_URL);
			PUBLISH_DYNAMIC_URL = getCeshiUrl(PUBLISH_DYNAMIC_URL);
			TUIJIAN_FRIEND_URL = getCeshiUrl(TUIJIAN_FRIEND_URL);
			FIND_FRIEND_URL = getCeshiUrl(FIND_FRIEND_URL);
			ADD_ATTENTION_URL = getCeshiUrl(ADD_ATTENTION_URL);
			CANEL_ATTENTION_URL = getCeshiUrl(CANEL_ATTENTION_URL);
			COMMENT_DYNAMIC_URL = getCeshiUrl(COMMENT_DYNAMIC_URL);
			DEL_DYNAMIC_URL = getCeshiUrl(DEL_DYNAMIC_URL);
			
			GET_USERINFO_URL = getCeshiUrl(GET_USERINFO_URL);
			SET_USERINFO_URL = getCeshiUrl(SET_USERINFO_URL);
			
			SAVE_QUESTION_URL = getCeshiUrl(SAVE_QUESTION_URL);
			SAVE_ANSWER_URL = getCeshiUrl(SAVE_ANSWER_URL);
			SAVE_COLLECTION_URL = getCeshiUrl(SAVE_COLLECTION_URL);
			REMOVE_COLLECTION_URL = getCeshiUrl(REMOVE_COLLECTION_URL);
			RECOMMEND_ANSWER_URL = getCeshiUrl(RECOMMEND_ANSWER_URL);
			GET_QUESTION_URL = getCeshiUrl(GET_QUESTION_URL);
			GET_ANSWER_URL = getCeshiUrl(GET_ANSWER_URL);
			SAVE_UOLOADFILE_URL = getCeshiUrl(SAVE_UOLOADFILE_URL);
		} 
		
	}
	public static void updateUrl(LoginInfo.Site site){
		// Each of these inline checks applies the same rule that getSite() applies to the
		// workspace and study fields below.
		if(StringUtils.isNotBlank(site.getPublicMsgContent)&&(site.getPublicMsgContent.startsWith("http://")||site.getPublicMsgContent.startsWith("https://"))){
			 NOTIFY_CLICK_URL  =  site.getPublicMsgContent; //  点击推送消息接口
		}
		
		if(StringUtils.isNotBlank(site.markMsgReaded)&&(site.markMsgReaded.startsWith("http://")||site.markMsgReaded.startsWith("https://"))){
			MARK_READ_URL  = site.markMsgReaded;
		}
		
		if(StringUtils.isNotBlank(site.getProgramList)&&(site.getProgramList.startsWith("http://")||site.getProgramList.startsWith("https://"))){
			TEACH_PLAN_URL  = site.getProgramList;
		}
		if(StringUtils.isNotBlank(site.getPublicMsgAct)&&(site.getPublicMsgAct.startsWith("http://")||site.getPublicMsgAct.startsWith("https://"))){
			GET_MESSAGES_URL  = site.getPublicMsgAct;
		}
		
		if(StringUtils.isNotBlank(site.getCourseScoreList)&&(site.getCourseScoreList.startsWith("http://")||site.getCourseScoreList.startsWith("https://"))){
			SCORE_SELECT_URL  = site.getCourseScoreList;
		}
		
		if(StringUtils.isNotBlank(site.getRecordAct)&&(site.getRecordAct.startsWith("http://")||site.getRecordAct.startsWith("https://"))){
			GET_RECORD  = site.getRecordAct;
		}
		
		if(StringUtils.isNotBlank(site.commitRecordAct)&&(site.commitRecordAct.startsWith("http://")||site.commitRecordAct.startsWith("https://"))){
			COMMIT_RECORD_URL  = site.commitRecordAct;
		}
		
		if(StringUtils.isNotBlank(site.getSelectedCourseAct)&&(site.getSelectedCourseAct.startsWith("http://")||site.getSelectedCourseAct.startsWith("https://"))){
			GET_SELECTEDCOURSE_URL  = site.getSelectedCourseAct;
		}
		
		GET_DYNAMIC_URL = getSite(site.getDynamics,GET_DYNAMIC_URL);
		GET_MYATTENTION_URL = getSite(site.getMyAttentions,GET_MYATTENTION_URL);
		GET_MYFANS_URL = getSite(site.getMyFans,GET_MYFANS_URL);
		GET_SELFDYNAMIC_URL = getSite(site.getSelfDynamic,GET_SELFDYNAMIC_URL);
		PUBLISH_DYNAMIC_URL = getSite(site.publishDynamic,PUBLISH_DYNAMIC_URL);
		TUIJIAN_FRIEND_URL = getSite(site.getMyRecommendFriends,TUIJIAN_FRIEND_URL);
		FIND_FRIEND_URL = getSite(site.getMyFridends,FIND_FRIEND_URL);
		ADD_ATTENTION_URL = getSite(site.addAttention,ADD_ATTENTION_URL);
		CANEL_ATTENTION_URL = getSite(site.cancelAttention,CANEL_ATTENTION_URL);
		COMMENT_DYNAMIC_URL = getSite(site.commentDynamic,COMMENT_DYNAMIC_URL);
		DEL_DYNAMIC_URL = getSite(site.delDynamic,DEL_DYNAMIC_URL);
		STUDY_GETIMENUS_URL = getSite(site.getMenus,STUDY_GETIMENUS_URL);
		STUDY_GETIITEMS_URL = getSite(site.getItems,STUDY_GETIITEMS_URL);
		STUDY_GETRECORDS_URL = getSite(site.getRecords,STUDY_GETRECORDS_URL);
		GET_USERINFO_URL = getSite(site.getStuInfo,GET_USERINFO_URL);
		SET_USERINFO_URL = getSite(site.setStuInfo,SET_USERINFO_URL);
		
		// Unlike the other overrides, JGURL is used as a base prefix, not a full address, and only
		// non-blank is checked; it gets no scheme check. Each path is appended directly, so a
		// JGURL ending in "/" yields a double slash. For example, base B gives B +
		// "/cms/channel/api/getArticleList.do".
		if(StringUtils.isNotBlank(site.JGURL)){
			CHECK_TOKEN_URL  = site.JGURL + "/center/mobile/mobileLogin_checkToken.action";
			ARTICLE_LIST_URL      = site.JGURL+ "/cms/channel/api/getArticleList.do";
			TREE_CONTENT_URL     = site.JGURL + "/cms/channel/api/getChnlsTree.do";
			ARTICLE_DETAIL_URL =  site.JGURL + "/cms/article/api/getArticleContent.do";
		}
		
		
	}
	/**
	 * Returns url with every occurrence of the text of SITE_LOCAL_URL replaced by SITE_URL.
	 * String.valueOf turns a null SITE_LOCAL_URL into the text "null" instead of throwing. A null
	 * url argument throws NullPointerException.
	 */
	private static String getCeshiUrl(String url){
		 url = url.replace(String.valueOf(SITE_LOCAL_URL),SITE_URL);
		return url;
		
	}
	private static String getSite(String siteUrl,String url){
		if(StringUtils.isNotBlank(siteUrl)&&(siteUrl.startsWith("http://")||siteUrl.startsWith("https://"))){
			url = siteUrl;
		}
		return url;
	}
}
