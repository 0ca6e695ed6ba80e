/*
 * Result of a finished test, sent between screens through Android Parcels. writeToParcel emits the
 * show-answer flag, two scores, five strings, then the details list and the items list. The Parcel
 * constructor reads the same sequence and rebuilds each nested list through the CREATOR of
 * AnsDetails or AnsItem.
 */
package com.jalnorio.jpushdemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AnsResult implements Parcelable {

	public boolean allowshowanswer; // 成绩是否显示
	public int currentScore;// 用户的得分
	public ArrayList<AnsDetails> details;// 知识点集合，每个知识点都有很多题
	public int maxScore;// 最高分
	public String position;// 知识点的位置
	public String title;
	public String onanswerbuttonclick;// 当交卷时按钮显示文字，比如说继续/重做/完成测试
	public ArrayList<AnsItem> items = new ArrayList<AnsItem>();// 解析的集合
	public String courseId;
	public String testId;

	/**
	 * @param point
	 *            the point to set
	 */
	public void setPoint(ArrayList<AnsDetails> point) {
		this.details = point;
	}

	public AnsResult() {

	}

	public AnsResult(Parcel in) {
		// The flag travels as a one-element boolean array, so the array it is read into must also
		// have length 1.
		boolean[] bs = new boolean[1];
		in.readBooleanArray(bs);
		this.allowshowanswer = bs[0];
		this.currentScore = in.readInt();
		this.maxScore = in.readInt();
		this.position = in.readString();
		this.title = in.readString();
		this.onanswerbuttonclick = in.readString();
		this.courseId = in.readString();
		this.testId = in.readString();

		this.details = new ArrayList<AnsDetails>();
		in.readTypedList(this.details, AnsDetails.CREATOR);
		// items is created at its declaration and so is filled directly, whereas details needs the
		// new list made just above.
		in.readTypedList(this.items, AnsItem.CREATOR);

	}

	@Override
	public int describeContents() {
		if (details == null || details.size() == 0) {
			return 0;
		} else {
			return 0;
		}
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBooleanArray(new boolean[] { this.allowshowanswer });
		dest.writeInt(currentScore);
		dest.writeInt(maxScore);
		dest.writeString(position);
		dest.writeString(title);
		dest.writeString(onanswerbuttonclick);
		dest.writeString(courseId);
		dest.writeString(testId);
		dest.writeTypedList(this.details);
		dest.writeTypedList(this.items);

	}

}
