/*
 * Groups the questions under one knowledge point and carries them through Android Parcels.
 * writeToParcel emits the title and then the typed question list, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order.
 */
package com.jalnorio.jpushdemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AnsDetails implements Parcelable {
	public String loreTitle;// 知识点
	public ArrayList<AnsQuestion> questions;

	public void setQuestions(ArrayList<AnsQuestion> questions) {
		this.questions = questions;
	}

	public AnsDetails() {

	}

	public AnsDetails(Parcel in) {
		this.loreTitle = in.readString();
		// readTypedList fills a list it is given, so a fresh list is made before reading.
		this.questions = new ArrayList<AnsQuestion>();
		in.readTypedList(this.questions, AnsQuestion.CREATOR);
	}

	public static final Creator<AnsDetails> CREATOR = new Creator<AnsDetails>() {
		@Override
		public AnsDetails[] newArray(int size) {
			return new AnsDetails[size];
		}

		@Override
		public AnsDetails createFromParcel(Parcel in) {
			return new AnsDetails(in);
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.loreTitle);
		dest.writeTypedList(this.questions);
	}

}
