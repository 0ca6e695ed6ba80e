/*
 * One selectable answer option, parcelable so that it can travel inside AnsItem's option list.
 */
package com.jalnorio.jpushdemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

public class AnsOption implements Parcelable {
	public String id;
	public String content;
	public boolean isCheck;

	public AnsOption() {

	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(content);
		// The flag goes out as a one-element boolean array, and the Parcel constructor reads it
		// into an array of that same length.
		dest.writeBooleanArray(new boolean[] { isCheck });
	}

	public static final Creator<AnsOption> CREATOR = new Creator<AnsOption>() {
		@Override
		public AnsOption[] newArray(int size) {
			return new AnsOption[size];
		}

		@Override
		public AnsOption createFromParcel(Parcel source) {
			return new AnsOption(source);
		}
	};

	public AnsOption(Parcel in) {
		id = in.readString();
		content = in.readString();
		// The length of 1 must match what writeToParcel wrote.
		boolean[] bs = new boolean[1];
		in.readBooleanArray(bs);
		isCheck = bs[0];
	}
}
