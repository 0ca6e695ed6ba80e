/*
 * One question's answer record inside AnsDetails, parcelled as three strings followed by two ints.
 * The Parcel constructor and writeToParcel must keep this exact order, because Parcel values carry
 * no field names.
 */
package com.jalnorio.jpushdemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class AnsQuestion implements Parcelable {
	public String correctOption;// 正确答案
	public String solution;// 用户选择的答案
	public String userOption;
	public int correctness; // 1代表回答正确，2代表回答错误,题目不能做代表：undefined
	public int questionIndex; // 题目序号，与header中的序号类似，都是从0开始

	/**
	 * Reads correctOption, solution, userOption, correctness and questionIndex, matching
	 * writeToParcel step for step.
	 */
	public AnsQuestion(Parcel in) {
		this.correctOption = in.readString();
		this.solution = in.readString();
		this.userOption = in.readString();
		this.correctness = in.readInt();
		this.questionIndex = in.readInt();
	}

	public AnsQuestion() {

	}

	/**
	 * AnsDetails uses this to rebuild its question list.
	 */
	public static final Creator<AnsQuestion> CREATOR = new Creator<AnsQuestion>() {
		@Override
		public AnsQuestion[] newArray(int size) {
			return new AnsQuestion[size];
		}

		@Override
		public AnsQuestion createFromParcel(Parcel in) {
			return new AnsQuestion(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(correctOption);
		dest.writeString(solution);
		dest.writeString(userOption);
		dest.writeInt(correctness);
		dest.writeInt(questionIndex);
	}

}
