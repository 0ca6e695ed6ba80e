/*
 * Binds a list of Question objects to recycled list rows built from the item_question layout.
 * getView inflates a row only when none is recycled, caches its child views in a ViewHolder stored
 * as the row's tag, then fills in the avatar, the URL-decoded texts, a relative publish time and
 * the reply count. When the body is blank it also shows up to three thumbnails. Tapping a
 * thumbnail starts ImagePagerActivity with the question's original and thumbnail URL arrays and
 * the tapped index. The adapter keeps the caller's list rather than a copy, so its count and rows
 * follow that list.
 */
package com.jalnorio.jpushdemo.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.jalnorio.jpushdemo.GloableParameters;
import com.jalnorio.jpushdemo.ImagePagerActivity;
import com.jalnorio.jpushdemo.R;
import com.jalnorio.jpushdemo.domain.Question;
import com.jalnorio.jpushdemo.util.DateUtil;
import com.jalnorio.jpushdemo.util.DensityUtil;
import com.jalnorio.jpushdemo.util.RelativeDateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Row adapter whose getItem returns the Question itself and whose item id is simply the position.
 */
public class QuestionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Question> questions;

    public QuestionAdapter(Context context, ArrayList<Question> questions) {
        this.context = context;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions.size();
    }

    @Override
    public Object getItem(int position) {
        return questions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when questions are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row is available for reuse, so child views are looked up
        // once here and kept in the tag; recycled rows skip the findViewById calls.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = View.inflate(context, R.layout.item_question, null);
            holder.iv_content1 = (SmartImageView) convertView.findViewById(R.id.iv_content1);
            holder.iv_content2 = (SmartImageView) convertView.findViewById(R.id.iv_content2);
            holder.iv_content3 = (SmartImageView) convertView.findViewById(R.id.iv_content3);
            holder.iv_head = (SmartImageView) convertView.findViewById(R.id.iv_head);
            holder.ll_pic = (LinearLayout) convertView.findViewById(R.id.ll_pic);
            holder.tv_nick = (TextView) convertView.findViewById(R.id.tv_nick);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_answer_count = (TextView) convertView.findViewById(R.id.tv_answer_count);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_question);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Everything below must set every view it touches, because a recycled row still shows
        // whatever the previous question left in it.
        final Question question = questions.get(position);
        //设置头像
        if (StringUtils.isNotBlank(question.userPic)) {
            // Absolute URLs are used as they are; any other path is appended to the first site's
            // JGURL plus "/workspace", so "/up/a.png" becomes JGURL + "/workspace/up/a.png". This
            // needs GloableParameters.login to hold at least one site.
            if (question.userPic.startsWith("http://") || question.userPic.startsWith("https://"))
                holder.iv_head.setImageUrl(question.userPic);
            else
                holder.iv_head.setImageUrl(GloableParameters.login.site[0].JGURL
                        + "/workspace"
                        + question.userPic);
        } else {
            // Clearing the drawable keeps a recycled row from showing the previous user's avatar.
            holder.iv_head.setImageDrawable(null);
        }
        //设置文本
        try {
            // Texts arrive URL-encoded, so "a+b%20c" is shown as "a b c". UTF-8 must be supported
            // by every Java platform, so the catch only satisfies the checked exception.
            holder.tv_nick.setText(URLDecoder.decode(question.submituserName, "UTF-8"));
            holder.tv_title.setText(URLDecoder.decode(question.title, "UTF-8"));
            if (StringUtils.isNotBlank(question.body)) {
                holder.tv_desc.setVisibility(View.VISIBLE);
                holder.tv_desc.setText(URLDecoder.decode(question.body, "UTF-8"));
            } else {
                // GONE rather than INVISIBLE, so a blank body takes up no space in the row.
                holder.tv_desc.setVisibility(View.GONE);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String time = question.publishDate;
        // publishDate must match DateUtil.FORMAT_LONG; the parsed Date is then turned into a
        // relative label by RelativeDateFormat.
        Date publishTime = DateUtil.parse(time, DateUtil.FORMAT_LONG);
        String relativeTime = RelativeDateFormat.format(publishTime);
        holder.tv_time.setText(relativeTime);
        // A null or blank count is shown as zero with the same suffix.
        if (StringUtils.isNotBlank(question.replyCount)) {
            holder.tv_answer_count.setText(question.replyCount + "回复");
        } else {
            holder.tv_answer_count.setText("0回复");
        }
        //图片只在没有正文时显示
        holder.ll_pic.setVisibility(View.GONE);
        // ll_pic was just hidden, so a row that showed pictures for an earlier question stays
        // clear when this one has a body or no images.
        if (StringUtils.isBlank(question.body)) {
            if (question.images != null && question.images.size() > 0) {
                holder.ll_pic.setVisibility(View.VISIBLE);
                // A single image keeps iv_content1's existing LinearLayout params but switches
                // them to wrap content, and it loads the scaled URL rather than the square one.
                // The other two slots are hidden.
                if (question.images.size() == 1) {
                    LinearLayout.LayoutParams imageParams = (LinearLayout.LayoutParams) holder.iv_content1.getLayoutParams();
                    imageParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    imageParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    holder.iv_content1.setLayoutParams(imageParams);
                    holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_content1.setImageUrl(question.smallScaleUrls[0]);
                    holder.iv_content2.setVisibility(View.GONE);
                    holder.iv_content3.setVisibility(View.GONE);
                } else if (question.images.size() == 2) {
                    // Two images use a fixed 70dp square with weight 0 for the first slot and load
                    // square thumbnails; the second slot is made visible again because a recycled
                    // row may have hidden it.
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 70), DensityUtil.dip2px(context, 70), 0);
                    holder.iv_content1.setLayoutParams(imageParams);
                    holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_content2.setVisibility(View.VISIBLE);
                    holder.iv_content1.setImageUrl(question.smallSquareUrls[0]);
                    holder.iv_content2.setImageUrl(question.smallSquareUrls[1]);
                    holder.iv_content3.setVisibility(View.GONE);
                } else {
                    // Three or more images fill only three slots, so smallSquareUrls needs at
                    // least three entries; any further images are shown only in the pager.
                    LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(DensityUtil.dip2px(context, 70), DensityUtil.dip2px(context, 70), 0);
                    holder.iv_content2.setVisibility(View.VISIBLE);
                    holder.iv_content3.setVisibility(View.VISIBLE);
                    holder.iv_content1.setLayoutParams(imageParams);
                    holder.iv_content1.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    holder.iv_content1.setImageUrl(question.smallSquareUrls[0]);
                    holder.iv_content2.setImageUrl(question.smallSquareUrls[1]);
                    holder.iv_content3.setImageUrl(question.smallSquareUrls[2]);

                }
            } else {
                holder.ll_pic.setVisibility(View.GONE);
            }
            // The final copy is what the three anonymous listeners capture.
            final Question questionBak = question;
            // The thumbnail array passed to the pager matches what the row displayed: scaled URLs
            // for a single image, square ones otherwise.
            holder.iv_content1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("images", questionBak.originalUrls);
                    if (questionBak.images != null) {
                        if (questionBak.images.size() == 1) {
                            intent.putExtra("scaleImages", questionBak.smallScaleUrls);

                        } else {
                            intent.putExtra("scaleImages", questionBak.smallSquareUrls);
                        }
                    }
                    // image_index tells the pager which image to open first; the second and third
                    // slots pass 1 and 2.
                    intent.putExtra("image_index", 0);
                    context.startActivity(intent);
                }
            });
            holder.iv_content2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("images", questionBak.originalUrls);
                    intent.putExtra("scaleImages", questionBak.smallSquareUrls);
                    intent.putExtra("image_index", 1);
                    context.startActivity(intent);
                }
            });
            holder.iv_content3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImagePagerActivity.class);
                    intent.putExtra("isLocal", false);
                    intent.putExtra("images", questionBak.originalUrls);
                    intent.putExtra("scaleImages", questionBak.smallSquareUrls);
                    intent.putExtra("image_index", 2);
                    context.startActivity(intent);
                }
            });
        }
        return convertView;
    }

    /**
     * Child views looked up once per inflated row and reused on every later bind.
     */
    private class ViewHolder {
        SmartImageView iv_head;
        TextView tv_nick;
        TextView tv_time;
        SmartImageView iv_content1;
        TextView tv_answer_count;
        SmartImageView iv_content2;
        SmartImageView iv_content3;
        LinearLayout ll_pic;
        TextView tv_desc;
        TextView tv_title;
    }
}
