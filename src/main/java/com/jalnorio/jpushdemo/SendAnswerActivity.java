/*
 * Shows a question and its answers as a two-sided chat list and lets the user post text or picture
 * replies to it. onCreate reads the question and answers from the launching intent and flattens
 * them through setQuestion, setAnswer and addAnswer into the shared myAnswers list, which
 * MyAnswerAdapter renders as left or right bubbles. Sending appends a local row with upload status
 * 1, then a background thread calls QuestionUtil; results come back as messages to MyHandler,
 * which sets the row to status 0 or 2 by its index. A picture goes in two steps: the file is
 * uploaded first, and message 8 then posts the answer with the returned path against imgPositon. A
 * failed row can be resent from its fail icon through sendAgainAnswer, which reuses that row's
 * index instead of adding a new one.
 */
package com.jalnorio.jpushdemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.image.SmartImageView;
import com.jalnorio.jpushdemo.domain.Answer;
import com.jalnorio.jpushdemo.domain.MyAnswer;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.FileUtils;
import com.jalnorio.jpushdemo.util.MyLog;
import com.jalnorio.jpushdemo.util.PictureUtils;
import com.jalnorio.jpushdemo.util.QuestionUtil;
import com.jalnorio.jpushdemo.view.PhotoDialog;
import com.jalnorio.jpushdemo.view.PromptDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SendAnswerActivity extends FragmentActivity implements
    OnClickListener {

  private ListView lv_answer;
  private Button bt_sub;
  private Question question;
  private String courseId;
  private boolean isSelf;
  /**
   * Request codes passed to startActivityForResult and matched in onActivityResult: 10 for a
   * camera capture, 20 for a gallery pick.
   */
  protected static final int REQUEST_IMAGE_CAPTURE = 10;
  protected static final int REQUEST_IAMGE_SELECT = 20;
  private MyAnswerAdapter adapter;
  private QuestionUtil qusUtil;
  /**
   * Target file of the camera capture; it is kept in the saved instance state so it survives
   * recreation of the activity while the camera app is in front.
   */
  private String takePath;
  private ProgressBar bar;
  private Handler handler;
  private boolean isUploading = false;
  private RelativeLayout rl_bottom;
  private EditText etAnswer;
  private ArrayList<Answer> answers;
  /**
   * Flattened rows the adapter shows; a row's index here is the position passed to QuestionUtil
   * and echoed back in handler messages, and rows are only ever appended, which keeps those
   * indexes stable.
   */
  private ArrayList<MyAnswer> myAnswers = new ArrayList<MyAnswer>();
  private PhotoDialog dialog;
  private String failPah = "";
  /**
   * Row of the picture currently being uploaded, -1 before the first picture send; it is set on
   * the upload thread and read by sendImgAnswer and by handler message 14.
   */
  private int imgPositon = -1;
  private TextView title;
  /**
   * True when the logged-in user asked the question; then the user's own posts are drawn on the
   * left, on the asker's side, and are sent as replies to an answer.
   */
  private boolean isZhuiWen = false;
  /**
   * Sent as the isReplyAnswer flag: "0" for a plain answer, set to "1" by refreshReply in
   * follow-up mode, and it stays "1" after that.
   */
  private String isReplyAnswers = "0";
  /**
   * Id of the answer a follow-up is attached to, filled by refreshReply.
   */
  private String replyAnswerId = "";

  protected static final String TAG = "SendAnswerActivity";

  @Override
  protected void onResume() {
    super.onResume();
  }

  @SuppressLint("HandlerLeak")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.actvity_sendanswer);
    // Restores the camera target path when the activity is recreated after the capture, so
    // onActivityResult can still find the photo.
    if (savedInstanceState != null) {
      takePath = savedInstanceState.getString("takePath");
    }
    initView();
    // Created before any send, since QuestionUtil is given this handler the first time sendAnswer
    // needs it.
    handler = new MyHandler(SendAnswerActivity.this);
    // Loads the login into GloableParameters if it is missing, because its id, nick, avatar and
    // site values are read throughout.
    if (GloableParameters.login == null) {
      GloableParameters.initLogin(this);
    }
    if (getIntent() != null) {
      question = (Question) getIntent().getSerializableExtra("question");
      courseId = getIntent().getStringExtra("courseId");
      isSelf = getIntent().getBooleanExtra("isSelf", true);
      answers = (ArrayList<Answer>) getIntent().getSerializableExtra("answer");
    }
    // The question must be present at this point; its submitter is compared with the current user
    // to choose between follow-up mode and answer mode.
    if (question.submituserId.equals(GloableParameters.login.id)) {
      isZhuiWen = true;
    } else {
      isZhuiWen = false;
    }
    // The button reads 追问 (follow up) for the asker and 回答 (answer) for anyone else.
    if (isZhuiWen) {
      bt_sub.setText("追问");
    } else {
      bt_sub.setText("回答");
    }
    try {
      // The submitter name arrives URL-encoded; decoded as UTF-8 it forms the title "<name>的提问".
      title.setText(URLDecoder.decode(question.submituserName, "UTF-8") + "的提问");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    // Question rows go in first and the answers after them, so row 0 is always the question's
    // title on the left.
    setQuestion();
    setAnswer();
    setAdapter();
  }

  /**
   * Turns the question into left-side rows: one for the title, one prefixed 问题补充： for a non-blank
   * body, and one picture row per image. For picture i the thumbnail comes from smallScaleUrls[i]
   * and the full image from originalUrls[i], so both arrays need at least as many entries as
   * images; with two images, indexes 0 and 1 of each array are read. Every row carries the
   * question's user and publish date.
   */
  private void setQuestion() {
    if (question != null) {
      MyAnswer qt = new MyAnswer();
      qt.isLeft = true;
      qt.isText = true;
      qt.content = question.title;
      qt.userId = question.submituserId;
      qt.userName = question.submituserName;
      qt.userPic = question.userPic;
      qt.time = question.publishDate;
      myAnswers.add(qt);
      if (StringUtils.isNotBlank(question.body)) {
        MyAnswer qtBody = new MyAnswer();
        qtBody.isLeft = true;
        qtBody.isText = true;
        qtBody.content = "问题补充：" + question.body;
        qtBody.userId = question.submituserId;
        qtBody.userName = question.submituserName;
        qtBody.userPic = question.userPic;
        qtBody.time = question.publishDate;
        myAnswers.add(qtBody);
      }
      if (question.images != null && question.images.size() > 0) {
        for (int i = 0; i < question.images.size(); i++) {
          MyAnswer picQt = new MyAnswer();
          picQt.isLeft = true;
          picQt.isText = false;
          picQt.userId = question.submituserId;
          picQt.userName = question.submituserName;
          picQt.userPic = question.userPic;
          picQt.time = question.publishDate;
          picQt.answerPic = question.smallScaleUrls[i];
          picQt.answerPicBig = question.originalUrls[i];
          myAnswers.add(picQt);
        }
      }
    }

  }

  /**
   * Each top-level answer goes on the right; each of its replies follows it directly, on the left
   * when written by the question's submitter and on the right otherwise, so the asker's follow-ups
   * line up with the question.
   */
  private void setAnswer() {
    if (answers != null && answers.size() > 0) {
      for (Answer answer : answers) {
        addAnswer(answer, false);
        if (answer.replyAnswers != null && answer.replyAnswers.size() > 0) {
          for (Answer an : answer.replyAnswers) {
            if (an.reuserId.equals(question.submituserId)) {
              addAnswer(an, true);
            } else {
              addAnswer(an, false);
            }
          }
        }
      }
    }
  }

  /**
   * A non-blank body yields a single text row, and the answer's images are then not shown; only an
   * answer without body text becomes picture rows, one per image, paired by index with
   * smallScaleUrls and originalUrls as in setQuestion. An answer with neither adds nothing. These
   * rows have isLocal false, so their pictures load by URL.
   */
  private void addAnswer(Answer answer, boolean isLeft) {
    if (StringUtils.isNotBlank(answer.body)) {
      MyAnswer qt = new MyAnswer();
      qt.isLeft = isLeft;
      qt.isText = true;
      qt.content = answer.body;
      qt.userId = answer.reuserId;
      qt.userName = answer.reuserName;
      qt.userPic = answer.userPic;
      qt.time = answer.publishDate;
      qt.isLocal = false;
      myAnswers.add(qt);
    } else {
      if (answer.images != null && answer.images.size() > 0) {
        for (int i = 0; i < answer.images.size(); i++) {
          MyAnswer picQt = new MyAnswer();
          picQt.isLeft = isLeft;
          picQt.isText = false;
          picQt.isLocal = false;
          picQt.userId = answer.reuserId;
          picQt.userName = answer.reuserName;
          picQt.userPic = answer.userPic;
          picQt.time = answer.publishDate;
          picQt.answerPic = answer.smallScaleUrls[i];
          picQt.answerPicBig = answer.originalUrls[i];
          myAnswers.add(picQt);
        }
      }
    }
  }

  /**
   * Creates and attaches the adapter on the first call; later calls only ask the list to redraw
   * from myAnswers.
   */
  private void setAdapter() {
    if (adapter == null) {
      adapter = new MyAnswerAdapter(SendAnswerActivity.this);
      lv_answer.setAdapter(adapter);
    } else {
      adapter.notifyDataSetChanged();
    }
  }

  /**
   * Renders myAnswers directly, so any change to that list must be followed by setAdapter or
   * notifyDataSetChanged on the UI thread before the list shows it.
   */
  private class MyAnswerAdapter extends BaseAdapter {
    private Context context;

    public MyAnswerAdapter(Context context) {
      this.context = context;
    }

    /**
     * Sets a row's upload status and redraws: 0 hides both indicators, 1 shows the small progress
     * bar, 2 shows the fail icon. The position must be a valid index in myAnswers.
     */
    public void setUploading(int position, int status) {
      MyAnswer myAnswer = myAnswers.get(position);
      myAnswer.uploadStatus = status;
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return myAnswers.size();
    }

    @Override
    public Object getItem(int position) {
      return myAnswers.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      final MyAnswer myAnswer = myAnswers.get(position);
      final boolean isLeft = myAnswer.isLeft;
      ViewHolder holder;
      // Looks up the child views once per inflated view and keeps them in the view's tag for
      // reuse.
      if (convertView == null) {
        holder = new ViewHolder();
        convertView = View.inflate(context, R.layout.chatting_item_msg_all,
            null);
        holder.tv_chatcontent = (TextView) convertView
            .findViewById(R.id.tv_chatcontent);
        holder.tv_chatcontent2 = (TextView) convertView
            .findViewById(R.id.tv_chatcontent2);
        holder.ivHead = (SmartImageView) convertView
            .findViewById(R.id.iv_userhead);
        holder.ivHead2 = (SmartImageView) convertView
            .findViewById(R.id.iv_userhead2);
        holder.rl_left = (RelativeLayout) convertView
            .findViewById(R.id.rl_left);
        holder.rl_right = (RelativeLayout) convertView
            .findViewById(R.id.rl_right);
        holder.smallbar = (ProgressBar) convertView
            .findViewById(R.id.smallbar);
        holder.iv_content = (SmartImageView) convertView
            .findViewById(R.id.iv_content);
        holder.iv_content2 = (SmartImageView) convertView
            .findViewById(R.id.iv_content2);
        holder.tv_sendtime = (TextView) convertView
            .findViewById(R.id.tv_sendtime);
        holder.tv_sendtime2 = (TextView) convertView
            .findViewById(R.id.tv_sendtime2);
        holder.iv_fail = (ImageView) convertView
            .findViewById(R.id.iv_fail);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }
      if (isLeft) {

        holder.rl_left.setVisibility(View.VISIBLE);
        holder.rl_right.setVisibility(View.GONE);
        // Absolute http or https avatar URLs are used as they are; any other value is treated as a
        // path on the first site, e.g. "/u/a.png" becomes JGURL + "/workspace/u/a.png". A blank
        // value clears the picture so a recycled view does not keep the previous avatar.
        if (StringUtils.isNotBlank(myAnswer.userPic)) {
          if (myAnswer.userPic.startsWith("http://") || myAnswer.userPic.startsWith("https://")) {
            holder.ivHead.setImageUrl(myAnswer.userPic);
          } else {
            holder.ivHead.setImageUrl(GloableParameters.login.site[0].JGURL
                + "/workspace" + myAnswer.userPic);
          }
        } else {
          holder.ivHead.setImageDrawable(null);
        }
        // On the left, the date line is shown for the first row, when the previous row's time is
        // blank, and whenever the previous row falls on a different calendar day.
        String lastTime = "";
        String time=myAnswer.time;
        if (position - 1 >= 0) {
          lastTime = myAnswers.get(position - 1).time;
        }
        Date lastDate = null;
        if (StringUtils.isNotBlank(lastTime)) {
          lastDate = DateUtil.parseAll(lastTime);
        }
        Date date = DateUtil.parseAll(time);
        // DateUtils.isSameDay compares the calendar day only, so 09:00 and 23:59 on the same day
        // hide the line.
        if (lastDate != null) {
          if (DateUtils.isSameDay(date, lastDate)) {
            holder.tv_sendtime.setVisibility(View.GONE);
          } else {
            String formatTime = DateUtil.format(date,
                DateUtil.FORMAT_NOS);
            holder.tv_sendtime.setVisibility(View.VISIBLE);
            holder.tv_sendtime.setText(formatTime);
          }
        } else {
          String formatTime = DateUtil.format(date,
              DateUtil.FORMAT_NOS);
          holder.tv_sendtime.setVisibility(View.VISIBLE);
          holder.tv_sendtime.setText(formatTime);
        }
        // Stored text is URL-decoded before display, so "a%20b" shows as "a b".
        if (myAnswer.isText) {
          holder.iv_content.setVisibility(View.GONE);
          holder.tv_chatcontent.setVisibility(View.VISIBLE);
          try {
            holder.tv_chatcontent.setText(URLDecoder.decode(
                myAnswer.content, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else {
          holder.tv_chatcontent.setVisibility(View.GONE);
          holder.iv_content.setVisibility(View.VISIBLE);
          // Local pictures are decoded from the file, downscaled and rotated by getBitmap on the
          // UI thread; server pictures are loaded by SmartImageView from their URL.
          if (myAnswer.isLocal) {
            try {
              holder.iv_content.setImageBitmap(getBitmap(myAnswer.answerPic));
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            holder.iv_content.setImageUrl(myAnswer.answerPic);
          }
          // Tapping opens the pager on just this one picture, passing the large path and the
          // thumbnail.
          holder.iv_content.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String[] big = { myAnswer.answerPicBig };
              String[] small = { myAnswer.answerPic };
              jumpToBigImg(myAnswer.isLocal, big, small);

            }
          });
        }

      } else {
        holder.rl_left.setVisibility(View.GONE);
        holder.rl_right.setVisibility(View.VISIBLE);

        // On the right, a local row's avatar is the login's headphotoURL used unchanged; server
        // rows follow the same URL rules as on the left.
        if (myAnswer.isLocal) {
          holder.ivHead2.setImageUrl(myAnswer.userPic);
        } else {
          if (StringUtils.isNotBlank(myAnswer.userPic)) {
            if (myAnswer.userPic.startsWith("http://") || myAnswer.userPic.startsWith("https://")) {
              holder.ivHead2.setImageUrl(myAnswer.userPic);
            } else {
              holder.ivHead2
              .setImageUrl(GloableParameters.login.site[0].JGURL
                  + "/workspace" + myAnswer.userPic);
            }
          } else {
            holder.ivHead2.setImageDrawable(null);
          }

        }
        String time=myAnswer.time;
        // Row 0 is always the question's title on the left, so a right row always has a row before
        // it. The date line is always shown when that previous row is on the left, that is, when
        // the speaker changes; otherwise it is hidden when DateUtil.isInTenMinute returns true for
        // this time and the previous one.
        boolean lastIsLeft = myAnswers.get(position - 1).isLeft;
        Date date = DateUtil.parseAll(time);
        if (lastIsLeft) {
          String formatTime = DateUtil.format(date,
              DateUtil.FORMAT_NOS);
          holder.tv_sendtime2.setVisibility(View.VISIBLE);
          holder.tv_sendtime2.setText(formatTime);
        } else {
          String lastTime = "";
          if (position - 1 >= 0) {
            lastTime = myAnswers.get(position - 1).time;
          }
          Date lastDate = null;
          if (StringUtils.isNotBlank(lastTime)) {
            lastDate = DateUtil.parseAll(lastTime);
          }
          if (lastDate != null) {
            if (DateUtil.isInTenMinute(date, lastDate)) {
              holder.tv_sendtime2.setVisibility(View.GONE);
            } else {
              String formatTime = DateUtil.format(date,
                  DateUtil.FORMAT_NOS);
              holder.tv_sendtime2.setVisibility(View.VISIBLE);
              holder.tv_sendtime2.setText(formatTime);
            }
          } else {
            String formatTime = DateUtil.format(date,
                DateUtil.FORMAT_NOS);
            holder.tv_sendtime2.setVisibility(View.VISIBLE);
            holder.tv_sendtime2.setText(formatTime);
          }
        }

        if (myAnswer.isText) {
          holder.iv_content2.setVisibility(View.GONE);
          holder.tv_chatcontent2.setVisibility(View.VISIBLE);
          try {
            holder.tv_chatcontent2.setText(URLDecoder.decode(
                myAnswer.content, "UTF-8"));
          } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
          }
        } else {
          holder.tv_chatcontent2.setVisibility(View.GONE);
          holder.iv_content2.setVisibility(View.VISIBLE);
          if (myAnswer.isLocal) {
            try {
              holder.iv_content2
              .setImageBitmap(getBitmap(myAnswer.answerPic));
            } catch (IOException e) {
              e.printStackTrace();
            }
          } else {
            holder.iv_content2.setImageUrl(myAnswer.answerPic);
          }

          holder.iv_content2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
              String[] big = { myAnswer.answerPicBig };
              String[] small = { myAnswer.answerPic };
              jumpToBigImg(myAnswer.isLocal, big, small);
            }
          });
        }
        // Statuses other than 0, 1 and 2 leave both indicators as the recycled view had them.
        switch (myAnswer.uploadStatus) {
        case 0:
          holder.smallbar.setVisibility(View.GONE);
          holder.iv_fail.setVisibility(View.GONE);
          break;
        case 1:
          holder.smallbar.setVisibility(View.VISIBLE);
          holder.iv_fail.setVisibility(View.GONE);
          break;
        case 2:
          holder.smallbar.setVisibility(View.GONE);
          holder.iv_fail.setVisibility(View.VISIBLE);
          break;
        }
        // The fail icon offers a resend; on confirm, refreshReply updates the reply target and the
        // row is sent again under its own position, using its text and the failPath the handler
        // stored when it failed.
        holder.iv_fail.setOnClickListener(new OnClickListener() {

          @Override
          public void onClick(View v) {
            MyLog.i(TAG, "失败的地方被点击了，位置为:");
            final PromptDialog dialog = new PromptDialog(context,
                R.style.dialog);
            dialog.setTitle("提示");
            dialog.setMessage("确定要重发该消息");
            dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {

              @Override
              public void onClick() {
                refreshReply();
                sendAgainAnswer(myAnswer.content, myAnswer.failPath, isReplyAnswers, replyAnswerId, position);
              }
            });
            dialog.setNegativeButton("取消", null);
            dialog.show();
          }
        });
      }
      return convertView;
    }

    /**
     * Caches the child views of one inflated row; the fields ending in 2 belong to the right
     * bubble.
     */
    private class ViewHolder {

      SmartImageView ivHead, ivHead2;
      SmartImageView iv_content, iv_content2;
      ImageView iv_fail;
      TextView tv_chatcontent, tv_chatcontent2;
      TextView tv_sendtime, tv_sendtime2;
      RelativeLayout rl_left, rl_right;
      ProgressBar smallbar;
    }
  }

  /**
   * Finds the views and wires back, photo and submit to onClick. The photo button's visibility is
   * changed only when GloableParameters.isDetailSetting is on; otherwise it keeps the layout's
   * setting.
   */
  private void initView() {
    ImageButton back = (ImageButton) findViewById(R.id.back);
    back.setOnClickListener(this);
    lv_answer = (ListView) findViewById(R.id.lv_answer);
    ImageView iv_pho = (ImageView) findViewById(R.id.iv_pho);
    iv_pho.setOnClickListener(this);
    etAnswer = (EditText) findViewById(R.id.et_comment);
    bt_sub = (Button) findViewById(R.id.bt_sub);
    bt_sub.setOnClickListener(this);
    rl_bottom = (RelativeLayout) findViewById(R.id.rl_bottom);
    bar = (ProgressBar) findViewById(R.id.bar);
    title = (TextView) findViewById(R.id.title);
    if (GloableParameters.isDetailSetting) {
      if (GloableParameters.doubt_photo) {
        iv_pho.setVisibility(View.VISIBLE);
      } else {
        iv_pho.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Only in follow-up mode: marks the send as a reply and points replyAnswerId at the newest
   * answer not written by the asker, falling back to the newest answer of any author when all
   * answers are the asker's. Example: answers by B, A (the asker), A give B's id. This mode needs
   * a non-empty answers list; outside it both fields keep their initial "0" and "".
   */
  private void refreshReply() {
    if (isZhuiWen) {
      isReplyAnswers = "1";
      String anId = getReplyAnswerId();
      if (StringUtils.isEmpty(anId)) {
        anId = answers.get(answers.size() - 1).id;
      }
      replyAnswerId = anId;
    }
  }

  /**
   * Scans answers from the newest down and returns the id of the first one whose author differs
   * from the question's submitter, or an empty string if there is none.
   */
  private String getReplyAnswerId() {
    String reuserId = "";
    for (int i = answers.size() - 1; i >= 0; i--) {
      Answer answer = answers.get(i);
      if (!answer.reuserId.equals(question.submituserId)) {
        reuserId = answer.id;
        break;
      }
    }
    return reuserId;
  }

  /**
   * Opens ImagePagerActivity at index 0 of the given arrays; isLocal tells it whether the paths
   * are files on the device.
   */
  private void jumpToBigImg(boolean isLocal, String[] big, String[] small) {
    Intent intent = new Intent(SendAnswerActivity.this,
        ImagePagerActivity.class);
    intent.putExtra("isLocal", isLocal);
    intent.putExtra("images", big);
    intent.putExtra("scaleImages", small);
    intent.putExtra("image_index", 0);
    startActivity(intent);
  }

  /**
   * Offers two sources: onClick2 picks an image from the gallery, and onClick1 takes a photo into
   * a new file from FileUtils.getTakePhotoPath. The path is stored in takePath before the camera
   * starts, because onActivityResult reads the photo from there.
   */
  private void showUpDialog() {
    dialog = new PhotoDialog(SendAnswerActivity.this, R.style.dialog);
    dialog.setOnBtClickListener(new PhotoDialog.OnBtClickListner() {

      @Override
      public void onClick2() {
        dialog.dismiss();
        Intent intent = new Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SendAnswerActivity.REQUEST_IAMGE_SELECT);

      }

      @Override
      public void onClick1() {
        dialog.dismiss();
        takePath = FileUtils.getTakePhotoPath();
        File file = new File(takePath);
        // Creates only the immediate parent folder if it is missing; the camera writes to the path
        // passed as EXTRA_OUTPUT.
        if (!file.getParentFile().exists()) {
          file.getParentFile().mkdir();
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(takePath)));
        startActivityForResult(intent,
            SendAnswerActivity.REQUEST_IMAGE_CAPTURE);
      }
    });
    dialog.show();
  }

  /**
   * Returns the path of a file URI directly and otherwise looks the URI up through the content
   * resolver; a FileNotFoundException yields null.
   */
  @SuppressLint("NewApi")
  private String getFilePath(Uri uri) {
    String path = null;
    try {
      if (uri.getScheme().equals("file")) {
        path = uri.getPath();
      } else {
        path = getFilePathByUri(uri);
      }
    } catch (FileNotFoundException e) {
    }
    return path;
  }

  @SuppressLint("NewApi")
  private String getFilePathByUri(Uri mUri) throws FileNotFoundException {
    String imgPath;
    // Reads the first row of the query result, so the cursor must be non-null and non-empty for
    // the column read to succeed.
    Cursor cursor = getContentResolver().query(mUri, null, null, null, null);
    cursor.moveToFirst();
    // The data column of the provider's row is taken as the file path.
    imgPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    cursor.close();
    return imgPath;
  }

  /**
   * Decodes a downscaled bitmap with PictureUtils.compressImage, then passes it through
   * PictureUtils.rotateBitmap with the orientation PictureUtils.getImageOrientation returns for
   * the same file.
   */
  private Bitmap getBitmap(final String filePath) throws IOException {
    final Bitmap bitmap3 = compressImage(filePath);
    int orientation = PictureUtils.getImageOrientation(filePath);
    Bitmap bitmap = PictureUtils.rotateBitmap(bitmap3, orientation);
    return bitmap;
  }

  private Bitmap compressImage(String path) throws IOException {
    Bitmap bitmap = PictureUtils.compressImage(path, 800);
    return bitmap;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == SendAnswerActivity.REQUEST_IAMGE_SELECT) {
      if (resultCode == -1) {
        try {
          Uri uri = data.getData();
          String filePath = getFilePath(uri);
          // refreshReply runs before each send so that a follow-up targets the newest answer.
          refreshReply();
          sendAnswer("", filePath, isReplyAnswers, replyAnswerId);
        } catch (Exception e) {
          e.printStackTrace();
          Toast.makeText(SendAnswerActivity.this, "未找到该图片", Toast.LENGTH_SHORT)
          .show();
        }
      }
    } else if (requestCode == SendAnswerActivity.REQUEST_IMAGE_CAPTURE) {
      if (resultCode == -1) {
        refreshReply();
        if (StringUtils.isNotBlank(takePath)) {
          sendAnswer("", takePath, isReplyAnswers, replyAnswerId);
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("takePath", takePath);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Asks the user to confirm discarding the edit and finishes the activity only on the positive
   * button.
   */
  private void showExitDialog() {
    PromptDialog dialog = new PromptDialog(this, R.style.dialog);
    dialog.setTitle("提示");
    dialog.setMessage("您确定取消这次编辑吗？");
    dialog.setPositiveButton("确定", new PromptDialog.OnBtClickListner() {

      @Override
      public void onClick() {
        finish();
      }
    });
    dialog.setNegativeButton("取消", null);
    dialog.show();
  }

  /**
   * Writes the bitmap through FileUtils.saveImage and returns the saved file's path.
   */
  private String saveImg(Bitmap bit) throws Exception {
    String path = FileUtils.saveImage(bit);
    return path;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
    case R.id.back:
      super.onBackPressed();
      break;
    case R.id.iv_pho:
      showUpDialog();
      break;
    case R.id.bt_sub:
      String answer = etAnswer.getText().toString();
      if (StringUtils.isNotBlank(answer)) {
        refreshReply();
        sendAnswer(answer, "", isReplyAnswers, replyAnswerId);
      } else {
        Toast.makeText(this, "回复的内容不能为空哦", Toast.LENGTH_SHORT).show();
      }
      break;
    }
  }

  /**
   * Makes a downscaled, rotated copy of the image at imgPath and returns the copy's path, or an
   * empty string if reading or saving fails.
   */
  private String saveImg(String imgPath) {
    String filePath = "";
    try {
      filePath = saveImg(getBitmap(imgPath));
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return filePath;
  }

  /**
   * Appends a local row for the user's post with status 1 (in progress), scrolls to it and clears
   * the input, then starts a background thread for a text or picture post. isLeft follows
   * isZhuiWen, so the asker's own posts sit on the asker's side. Text goes out through saveAnswer
   * at once; a picture is first copied by saveImg, shown from that copy and uploaded with
   * saveUploadFile, and the answer itself is posted later from handler message 8.
   */
  private void sendAnswer(final String answer, final String imgPath, final String isReplyAnswer, final String replyAnswerId) {
    MyAnswer qt = new MyAnswer();
    qt.isLeft = isZhuiWen;
    qt.userId = GloableParameters.login.id;
    qt.userName = GloableParameters.login.nick;
    qt.userPic = GloableParameters.login.headphotoURL;
    qt.time = DateUtil.format(new Date(), DateUtil.FORMAT_FULL);
    qt.isLocal = true;
    // Only one of text and picture is filled in: text when the picture path is blank, a picture
    // when the text is blank.
    if (StringUtils.isNotBlank(answer) && StringUtils.isBlank(imgPath)) {
      qt.isText = true;
      qt.content = answer;
    } else if (StringUtils.isBlank(answer) && StringUtils.isNotBlank(imgPath)) {
      String saveImg = saveImg(imgPath);
      qt.isText = false;
      qt.answerPic = saveImg;
      // answerPic is the local copy used for display and upload; answerPicBig keeps the original
      // path, which the pager opens and which message 14 stores as the resend path.
      qt.answerPicBig = imgPath;
    }
    qt.uploadStatus = 1;
    myAnswers.add(qt);
    setAdapter();
    lv_answer.setSelection(myAnswers.size() - 1);
    etAnswer.setText("");
    if (qusUtil == null) {
      qusUtil = new QuestionUtil(this, handler);
    }
    if (StringUtils.isBlank(answer) && StringUtils.isNotBlank(imgPath)) {
      // 发图片
      new Thread() {
        public void run() {
          // The row index is taken when the thread runs, as the last row of myAnswers, and handler
          // messages 8 and 14 later use it.
          imgPositon = myAnswers.size() - 1;
          ArrayList<String> imgPaths = new ArrayList<String>();
          imgPaths.add(qt.answerPic);
          qusUtil.saveUploadFile(imgPaths, "pic", "jpg,jpeg", "1");
        };
      }.start();
    } else if (StringUtils.isNotBlank(answer)&& StringUtils.isBlank(imgPath)) {
      new Thread() {
        public void run() {
          // Posts the text with the last row's index, read when the thread runs; the handler
          // reports success or failure against that index.
          try {
            // 发文字
            qusUtil.saveAnswer(myAnswers.size() - 1,
                GloableParameters.login.id,
                GloableParameters.login.nick, "student",
                GloableParameters.login.site[0].JGID,
                question.id, answer, isReplyAnswer, replyAnswerId, "");
          } catch (Exception e) {
            e.printStackTrace();
          }
        };
      }.start();
    } else if (StringUtils.isNotBlank(answer) && StringUtils.isNotBlank(imgPath)) {
      new Thread() {
        public void run() {
          // With both text and a path set, the path is sent along with the text in a single
          // saveAnswer call.
          try {
            // 发文字
            qusUtil.saveAnswer(myAnswers.size() - 1,
                GloableParameters.login.id,
                GloableParameters.login.nick, "student",
                GloableParameters.login.site[0].JGID,
                question.id, answer, isReplyAnswer, replyAnswerId, imgPath);
          } catch (Exception e) {
            e.printStackTrace();
          }
        };
      }.start();
    }

  }
  /**
   * Second step of a picture post: posts an answer whose picture is the server path returned by
   * the upload, against the row stored in imgPositon. It uses the qusUtil created by the send that
   * started the upload.
   */
  private void sendImgAnswer(final String imgPath, final String isReplyAnswer, final String replyAnswerId){
    new Thread() {
      public void run() {
        try {
          qusUtil.saveAnswer(imgPositon,
              GloableParameters.login.id,
              GloableParameters.login.nick, "student",
              GloableParameters.login.site[0].JGID,
              question.id, "", isReplyAnswer, replyAnswerId, imgPath);
        } catch (Exception e) {
          e.printStackTrace();
        }
      };
    }.start();
  }
  /**
   * Builds a row but does not add it to the list, so no new bubble appears. The resend is reported
   * against the row being sent again.
   */
  private void sendAgainAnswer(final String answer, final String imgPath, final String isReplyAnswer, final String replyAnswerId, final int row) {
    // For a picture, imgPath is the original path kept as failPath, so a fresh local copy is made
    // and uploaded, with imgPositon set to row so that message 8 or 14 reports against it. This qt
    // is used only to carry that copy's path to the upload thread.
    final MyAnswer qt = new MyAnswer();
    qt.isLeft = isZhuiWen;
    qt.userId = GloableParameters.login.id;
    qt.userName = GloableParameters.login.nick;
    qt.userPic = GloableParameters.login.headphotoURL;
    qt.time = DateUtil.format(new Date(), DateUtil.FORMAT_FULL);
    qt.isLocal = true;
    if (StringUtils.isNotBlank(answer) && StringUtils.isBlank(imgPath)) {
      qt.isText = true;
      qt.content = answer;
    } else if (StringUtils.isBlank(answer) && StringUtils.isNotBlank(imgPath)) {
      String saveImg = saveImg(imgPath);
      qt.isText = false;
      qt.answerPic = saveImg;
      qt.answerPicBig = imgPath;
    }
    qt.uploadStatus = 1;
    // Scrolls to the end of the list, even when the resent row is further up.
    lv_answer.setSelection(myAnswers.size() - 1);
    etAnswer.setText("");
    if (qusUtil == null) {
      qusUtil = new QuestionUtil(this, handler);
    }
    if (StringUtils.isBlank(answer) && StringUtils.isNotBlank(imgPath)) {
      // 发图片
      new Thread() {
        public void run() {
          imgPositon = row;
          ArrayList<String> imgPaths = new ArrayList<String>();
          imgPaths.add(qt.answerPic);
          qusUtil.saveUploadFile(imgPaths, "pic", "jpg,jpeg", "1");
        };
      }.start();
    } else if (StringUtils.isNotBlank(answer)&& StringUtils.isBlank(imgPath)) {
      new Thread() {
        public void run() {
          try {
            // 发文字
            qusUtil.saveAnswer(row,
                GloableParameters.login.id,
                GloableParameters.login.nick, "student",
                GloableParameters.login.site[0].JGID,
                question.id, answer, isReplyAnswer, replyAnswerId, "");
          } catch (Exception e) {
            e.printStackTrace();
          }
        };
      }.start();
    } else if (StringUtils.isNotBlank(answer) && StringUtils.isNotBlank(imgPath)) {
      new Thread() {
        public void run() {
          try {
            // 发文字
            qusUtil.saveAnswer(row,
                GloableParameters.login.id,
                GloableParameters.login.nick, "student",
                GloableParameters.login.site[0].JGID,
                question.id, answer, isReplyAnswer, replyAnswerId, imgPath);
          } catch (Exception e) {
            e.printStackTrace();
          }
        };
      }.start();
    }

  }

  /**
   * Created in onCreate on the main thread, so messages are handled there. It holds the activity
   * weakly, so pending messages neither keep a finished activity alive nor act on one that is
   * gone. Any exception while handling, such as malformed JSON, is logged and the message is
   * dropped.
   */
  private static class MyHandler extends Handler {
    private WeakReference<SendAnswerActivity> mActivity;

    MyHandler(SendAnswerActivity mActivity) {
      this.mActivity = new WeakReference<SendAnswerActivity>(mActivity);
    }

    @Override
    public void handleMessage(Message msg) {
      SendAnswerActivity service = mActivity.get();
      if (service != null) {
        super.handleMessage(msg);
        try {
          switch (msg.what) {
          // 1: the submission is done; a success toast shows and the activity closes.
          case 1:
            service.isUploading = false;
            service.bar.setVisibility(View.GONE);
            Toast.makeText(service, "提交成功", Toast.LENGTH_SHORT)
            .show();
            service.finish();
            break;
          // 8: a picture upload returned. The JSON is read as page.items[0]; when its success is
          // "1", the piece of link after the first "learning" (up to any later one) is posted as
          // the answer's picture, e.g. "a/learning/x.jpg" gives "/x.jpg". Any other value leaves
          // the row showing progress, and a link without "learning" throws and is logged by the
          // catch below.
          case 8:
            String str = (String) msg.obj;
            if (StringUtils.isNotBlank(str)) {
              JSONObject obj = new JSONObject(str);
              JSONObject jo = obj.getJSONObject("page");
              JSONArray ja = jo.getJSONArray("items");
              JSONObject item = ja.getJSONObject(0);
              String suc = item.getString("success");
              if ("1".equals(suc)) {
                String link = item.getString("link");

                // refreshReply runs again so that the answer targets the newest answer at the
                // moment of posting.
                service.refreshReply();
                // Second step of a picture post: the uploaded file's path is now sent as an answer
                // against the picture's row.
                service.sendImgAnswer(
                    link.split("learning")[1],
                    service.isReplyAnswers,
                    service.replyAnswerId);
              }
            }
            break;
          // 4: saving an answer failed for the row in arg1; the row shows the fail icon and keeps
          // msg.obj as failPath for a resend.
          case 4:
            service.isUploading = false;
            int p = msg.arg1;
            String path = (String) msg.obj;
            service.adapter.setUploading(p, 2);
            service.bar.setVisibility(View.GONE);
            Toast.makeText(service, "对不起,本次提交未成功",
                Toast.LENGTH_SHORT).show();
            MyAnswer mq = service.myAnswers.get(p);
            mq.failPath = path;
            break;
          // 14: the picture upload failed; the row in imgPositon shows the fail icon and its
          // original path becomes failPath, so a resend copies and uploads it again.
          case 14:
            service.isUploading = false;
            service.adapter.setUploading(service.imgPositon, 2);
            service.bar.setVisibility(View.GONE);
            Toast.makeText(service, "对不起,本次提交未成功",Toast.LENGTH_SHORT).show();
            MyAnswer m = service.myAnswers.get(service.imgPositon);
            m.failPath = m.answerPicBig;
            break;
          // 0: the answer for the row in arg1 was saved, and its progress bar is hidden.
          case 0:
            int position = msg.arg1;
            service.adapter.setUploading(position, 0);
            break;
          default:
            break;
          }
        } catch (Exception e) {
          Log.e("tag", e.toString());
        }
      }
    }
  }
}
