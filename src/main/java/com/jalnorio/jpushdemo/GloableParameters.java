/*
 * Holds the app's process-wide state as public static fields: the login session, feature switches
 * and server addresses, which any class reads or writes directly. initLogin rebuilds the session
 * from the most recently stored account and, while isSetting is false, calls initSetting.
 * initSetting reads the bundled setting.xml asset into server addresses and a few switches.
 * initDetailSetting and initMenuConfigSetting read caller-supplied XML streams into the module and
 * course feature flags, and each raises its own done flag once parsing finishes. setAllNull and
 * setNotiNull return the session and notification fields to their starting values.
 */
package com.jalnorio.jpushdemo;

import android.content.Context;
import android.util.Xml;

import com.jalnorio.data.GlobalUrl;
import com.jalnorio.data.LoginInfo;
import com.jalnorio.jpushdemo.db.AccountDao;
import com.jalnorio.jpushdemo.domain.Account;
import com.jalnorio.jpushdemo.util.Controller;
import com.jalnorio.jpushdemo.util.MyLog;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GloableParameters {
	public static String PROXY_IP = "";
	public static int PROXY_PORT=0;
	public static String WX_KEY="YOUR_WX_APP_ID";
	public static boolean isLogin = false;//标识用户是否登入
	public static String pass="";//保存密码
	
	public static int nId = 100;//index
	public static int mId = 100;
	
	/**
	 * Null whenever no session is active; initLogin fills it and setAllNull clears it again.
	 */
	public static LoginInfo login = null;
	public static String usrName="";
	public static boolean isNew=true;
	public static int notiCount=0;
	/**
	 * Holds notification types alongside notiCount; setNotiNull empties both together.
	 */
	public static List<String> notiTypeList=new ArrayList<String>();
	public static boolean needUpdate=false;//是否需要更新
	public static boolean needDy=true;
	public static boolean needYp=true;
	
	public static String statistics_code="";//用于设置用户进入学习论坛模块时的统计代码
	public static String currentCourseId="";//用于设置做论坛上传作业时当前的课程Id
	
	public static String customerPhone = "400-000-0000";//客服电话
	public static int jifen=-1;
	
	public static boolean isSetting=false;
	public static boolean isQd=false;
	
	public static boolean isDetailSetting=false;
	public static boolean dynamic_uploadPhoto=true;//dynamic模块分享图片
	public static boolean dynamic_specifyFriends=true;//dynamic模块指定好友
	public static boolean dynamic_sharWx=true;//dynamic模块分享微信
	public static boolean dynamic_emoji=true;//dynamic模块表情
	public static boolean dynamic_reply = true;//dynamic模块 下载和举报
	public static boolean score=true;//积分荣誉榜
	public static boolean doubt_photo=true;//提问添加图片
	public static boolean doubt_supplementaryQuestion=true;//提问添加补充提问
	public static boolean doubt_collect=true;//提问添加收藏功能
	public static boolean courses_elective=true;//典型课程显示核心课程
	
	public static boolean isKcSetting=false;
	public static boolean kcxx=true;//课程信息
	public static boolean kcpj=true;//课程评价
	public static boolean kcdy=true;//课程订阅
	public static boolean kczc=true;//作业
	public static boolean kczy=true;//在线作业
	public static boolean kczb=true;//课程直播
	
	public static final String logTag="LogTag";
	public static final String timeTag="TimeTag";
	
	/**
	 * The timestamp of the previous logTime call, so each log line shows the time elapsed since
	 * that call; before the first call it is 0, so the first reported duration equals the full
	 * timestamp.
	 */
	private static long currentTime=0;
	
	private static final String TAG="GloableParameters";
	
	
	public static Controller myController;
	public static String[] date;
	public static String[] time;
	
	  /*
	 * 打印所有参数。
	 * */
	public static void logUrlParamters(String url,List<NameValuePair> params){
		// Each parameter is cast to BasicNameValuePair, so a list holding any other NameValuePair
		// implementation throws ClassCastException here.
		BasicNameValuePair paire;
		String result=url;
		for(int i=0;i<params.size();i++){
			paire=(BasicNameValuePair)params.get(i);
			// The first pair is joined with "?" and every later one with "&". For example, url "u"
			// with (a,1),(b,2) logs "u?a=1&b=2". Values are not URL-encoded, and an empty list
			// logs the bare url.
			if(i==0){
				result=result+"?"+paire.getName()+"="+paire.getValue();
			}else{
				result=result+"&"+paire.getName()+"="+paire.getValue();
			}
		}
		MyLog.i(logTag, result);
	}
	
	/*
	 *  打印执行时间，纯粹为调试用，非软件功能模块。
	 * */
	public static void logTime(String funtionName){
		long temp=System.currentTimeMillis();
		MyLog.i(timeTag, funtionName+"执行开始时间="+temp+"  执行时间="+(temp-currentTime));
		currentTime=temp;
	}
	
	
	public static void setNotiNull(){
		notiCount=0;
		// Removing the list's own contents from itself empties it while keeping the same list
		// instance.
		notiTypeList.removeAll(notiTypeList);
	}
	
	//退出时重置数据
	public static void setAllNull(){
		isLogin = false;
		pass="";
		login = null;
		usrName="";
		isNew=true;
	}
	
	
	//从数据库获取登录信息user，并且设置全局变量login。未读取过setting时也会进行setting操作
	public static void initLogin(Context context){
		
		AccountDao ad=new AccountDao(context);
			Account user=ad.queryLastUsr();
			if(user==null) return; // 从未登录过（门户“随便看看”）：无可恢复的登录信息
				
				LoginInfo lgInfo=new LoginInfo();
				
				lgInfo.id=user.loginId;
				lgInfo.nick=user.nick;
				lgInfo.jginfo=user.jginfo;
				lgInfo.headphotoURL=user.headphotoURL;
				lgInfo.studentId=user.name;
				lgInfo.siteName=user.siteName;
				lgInfo.gName=user.gName;
				lgInfo.mName=user.mName;
				lgInfo.eduName=user.eduName;
				lgInfo.sexName=user.sexName;
				// The stored jginfo text is wrapped as the value of a "JGInfo" key, so it parses
				// as a JSON array under that key. If it is not valid array JSON, the exception is
				// only printed: site data stays unset, but the login is still restored below.
				String jstr=user.jginfo;
				jstr="{\"JGInfo\":"+jstr+"}";
				
				
				JSONObject userJson;
				
				try {
					userJson = new JSONObject(jstr);
					JSONArray jobs=userJson.getJSONArray("JGInfo");
					lgInfo.initSite(jobs);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				lgInfo.tip=user.tip;
				lgInfo.token=user.token;
				lgInfo.type=user.type;
				// These assignments run only after an account was found, so isLogin, login, pass
				// and usrName always change together.
				isLogin = true;
				login=lgInfo;
				pass=user.getPassword();
				usrName = user.getName();
				// A failure while reading setting.xml is printed and swallowed, so login
				// restoration still completes.
				if(!isSetting){
					try {
						initSetting(context);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
	}

	public static void initSetting(Context context)throws Exception {
		InputStream is = context.getResources().getAssets().open("setting.xml") ;           
		try {

		XmlPullParser pullParser = Xml.newPullParser(); 

		pullParser.setInput(is, "UTF-8");

		int currentEvent = pullParser.getEventType();           
		while (currentEvent != XmlPullParser.END_DOCUMENT) {              

			switch (currentEvent) {                    
			case XmlPullParser.START_TAG:
				String currentAttribute=pullParser.getName();
				if("string".equals(currentAttribute)){
					// The first attribute of each <string> element selects the target, and
					// nextText reads the element body and moves the parser to its end tag. For
					// example, a first attribute of "site_url" with body X sets both site URLs to
					// X.
					String type=pullParser.getAttributeValue(0);
					String url=pullParser.nextText();
					if("site_url".equals(type)){
						GlobalUrl.SITE_LOCAL_URL=url;
						GlobalUrl.SITE_URL=url;
					}else if("login_url".equals(type)){
						GlobalUrl.LOGIN_URL=url;
					}else if("down_url".equals(type)){
						GlobalUrl.DOWNURL=url;
					}else if("wx_key".equals(type)){
						WX_KEY=url;
					}else if("need_dy".equals(type)){
						// Only the exact body "1" enables the switch; any other text, including an
						// empty body, disables it.
						if("1".equals(url)){
							needDy=true;
						}else{
							needDy=false;
						}
					}else if("need_yp".equals(type)){
						if("1".equals(url)){
							needYp=true;
						}else{
							needYp=false;
						}
					}else if("kfphone".equals(type))
						customerPhone = url;
				}
				break;
			}
			currentEvent = pullParser.next();

		}
		} finally {
			// The asset stream is opened and closed here, unlike the other two parsers, which
			// leave closing to their caller.
			is.close();
		}
		
	}
	
	public static void initDetailSetting(InputStream is)throws Exception {
		XmlPullParser pullParser = Xml.newPullParser(); 

		pullParser.setInput(is, "UTF-8");

		int currentEvent = pullParser.getEventType();      
		// These flags record which container element is currently open. A child tag changes its
		// setting only inside its own container, and the matching END_TAG clears the flag.
		boolean isReadDynamic = false;//是否读取的dynamic模块
		boolean isReadDoubt = false;//是否读取的doubt模块
		boolean isReadCoures = false;//是否读取的courses模块
		while (currentEvent != XmlPullParser.END_DOCUMENT) {              

			switch (currentEvent) {                    
			case XmlPullParser.START_TAG:
				String currentAttribute=pullParser.getName();
				if("dynamic".equals(currentAttribute)){
					isReadDynamic = true;
				}else if("uploadPhoto".equals(currentAttribute)){
					if(isReadDynamic){
						String url=pullParser.nextText();
						// Boolean.parseBoolean yields true only for "true", in any letter case;
						// any other text gives false.
						dynamic_uploadPhoto = Boolean.parseBoolean(url);
					}
				}else if("specifyFriends".equals(currentAttribute)){
					if(isReadDynamic){
						String url=pullParser.nextText();
						dynamic_specifyFriends = Boolean.parseBoolean(url);
					}
				}else if("sharWx".equals(currentAttribute)){
					if(isReadDynamic){
						String url=pullParser.nextText();
						dynamic_sharWx = Boolean.parseBoolean(url);
					}
				}else if("emoji".equals(currentAttribute)){
					if(isReadDynamic){
						String url=pullParser.nextText();
						dynamic_emoji = Boolean.parseBoolean(url);
					}
				}else if("score".equals(currentAttribute)){
					String url=pullParser.nextText();
					score = Boolean.parseBoolean(url);
				}else if("reply".equals(currentAttribute)){
					String url=pullParser.nextText();
					dynamic_reply = Boolean.parseBoolean(url);
				}else if("doubt".equals(currentAttribute)){
					isReadDoubt=true;
				}else if("photo".equals(currentAttribute)){
					if(isReadDoubt){
						String url=pullParser.nextText();
						doubt_photo = Boolean.parseBoolean(url);
					}
				}else if("supplementaryQuestion".equals(currentAttribute)){
					if(isReadDoubt){
						String url=pullParser.nextText();
						doubt_supplementaryQuestion = Boolean.parseBoolean(url);
					}
				}else if("collect".equals(currentAttribute)){
					if(isReadDoubt){
						String url=pullParser.nextText();
						doubt_collect = Boolean.parseBoolean(url);
					}
				}else if("courses".equals(currentAttribute)){
					isReadCoures = true;
				}else if("elective".equals(currentAttribute) && isReadCoures){
					String url=pullParser.nextText();
					courses_elective = Boolean.parseBoolean(url);
				}
				break;
			case XmlPullParser.END_TAG:
				String endTag = pullParser.getName();
				if("dynamic".equals(endTag)){
					isReadDynamic=false;
				}else if("doubt".equals(endTag)){
					isReadDoubt=false;
				}else if("courses".equals(endTag)){
					isReadCoures= false;
				}
				break;
			}
			currentEvent = pullParser.next();

		}
		// Set only when the whole stream parsed without an exception.
		isDetailSetting = true;
	}
	
	public static void initMenuConfigSetting(InputStream is)throws Exception {
		XmlPullParser pullParser = Xml.newPullParser(); 

		pullParser.setInput(is, "UTF-8");

		int currentEvent = pullParser.getEventType();      
		boolean isReadSite = false;
		while (currentEvent != XmlPullParser.END_DOCUMENT) {              

			switch (currentEvent) {                    
			case XmlPullParser.START_TAG:
				String currentAttribute=pullParser.getName();
				if("site".equals(currentAttribute)){
					// The first attribute of <site> is a code matched against
					// GlobalUrl.SITE_LOCAL_URL, which initSetting fills, so it should run first.
					// The section stays active until the next <site> tag, because END_TAG does not
					// reset it; if several sites match, the later values win.
					String sitecode=pullParser.getAttributeValue(0);
					if(GlobalUrl.SITE_LOCAL_URL.contains(sitecode)){
						isReadSite = true;
					}else{
						isReadSite = false;
					}
				}else if("kcxx".equals(currentAttribute)){
					if(isReadSite){
						// Course flags come from the tag's first attribute, not its body. For
						// example, inside a matching site, <kcpj> with an attribute value of
						// "false" sets kcpj to false.
						String url=pullParser.getAttributeValue(0);
						kcxx = Boolean.parseBoolean(url);
					}
				}else if("kcpj".equals(currentAttribute)){
					if(isReadSite){
						String url=pullParser.getAttributeValue(0);
						kcpj = Boolean.parseBoolean(url);
					}
				}else if("kcdy".equals(currentAttribute)){
					if(isReadSite){
						String url=pullParser.getAttributeValue(0);
						kcdy = Boolean.parseBoolean(url);
					}
				}else if("kczc".equals(currentAttribute)){
					if(isReadSite){
						String url=pullParser.getAttributeValue(0);
						kczc = Boolean.parseBoolean(url);
					}
				}else if("kczy".equals(currentAttribute)){
					if(isReadSite){
						String url=pullParser.getAttributeValue(0);
						kczy = Boolean.parseBoolean(url);
					}
				}else if("kczb".equals(currentAttribute)){
					if(isReadSite){
						String url=pullParser.getAttributeValue(0);
						kczb = Boolean.parseBoolean(url);
					}
				}
				break;
			case XmlPullParser.END_TAG:
				break;
			}
			currentEvent = pullParser.next();

		}
		isKcSetting = true;
	}
	
}
