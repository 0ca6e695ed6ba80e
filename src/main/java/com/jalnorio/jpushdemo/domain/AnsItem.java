/*
 * Holds one answered question with its options and scoring state, and moves it through Android
 * Parcels. writeToParcel writes index, five strings and correctness in a fixed sequence and then
 * the option list. The Parcel constructor reads them back in exactly that sequence, so a new field
 * has to go in at the same position in both.
 */
package com.jalnorio.jpushdemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AnsItem extends AnsParentItem implements Parcelable{
	public ArrayList<AnsOption> options = new ArrayList<AnsOption>();
	public int index;// 序数——没啥用处
	public String title;
	public String type;

	public String questionId;
	public String correctOption;// 正确答案
	public String solution;// 用户选择的答案
	public int correctness; // 1代表回答正确，2代表回答错误,题目不能做代表：undefined

	public AnsItem() {

	}

	public AnsItem(Parcel in) {
		this.index = in.readInt();
		this.title = in.readString();
		this.type = in.readString();

		this.questionId = in.readString();
		this.correctOption = in.readString();
		this.solution = in.readString();
		this.correctness = in.readInt();

		// options is already created at its declaration, so the typed list is read straight into
		// it.
		in.readTypedList(this.options, AnsOption.CREATOR);

	}

	public static final Creator<AnsItem> CREATOR = new Creator<AnsItem>() {
		@Override
		public AnsItem[] newArray(int size) {
			return new AnsItem[size];
		}

		@Override
		public AnsItem createFromParcel(Parcel in) {
			return new AnsItem(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.index);
		dest.writeString(this.title);
		dest.writeString(this.type);
		dest.writeString(this.questionId);
		dest.writeString(this.correctOption);
		dest.writeString(this.solution);
		dest.writeInt(this.correctness);

		dest.writeTypedList(this.options);
	}

}
