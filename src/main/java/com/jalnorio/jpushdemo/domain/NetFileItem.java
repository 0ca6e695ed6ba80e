/*
 * Holds one entry of a network-disk file listing: path, revision, modification time, size, flags
 * for directory, deletion and UI selection, and the entry's position in a list. It implements
 * Parcelable so Android can pass it inside a Parcel. writeToParcel and CREATOR.createFromParcel
 * must handle the same fields in the same order.
 */
package com.jalnorio.jpushdemo.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网盘文件
 */
public class NetFileItem implements Parcelable {
	public boolean isDir;
	public String path;
	public String rev;
	public long modify;
	public long size;
	public boolean deleted;
	// 选中
	public boolean select;
	// 列表位置
	public int index = -1;

	public void setDir(boolean isDir) {
		this.isDir = isDir;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setRev(String rev) {
		this.rev = rev;
	}

	public void setModify(long modify) {
		this.modify = modify;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	@Override
	public String toString() {
		return "NetFileItem [isDir=" + isDir + ", path=" + path + ", rev="
				+ rev + ", modify=" + modify + ", size=" + size + ", deleted="
				+ deleted + ", select=" + select + ", index=" + index + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes path, rev, modify, size and index in this order, which is the order
		// createFromParcel reads them back. A new field must be added to both. isDir, deleted and
		// select are not written, so a rebuilt item has them false.
		dest.writeString(path);
		dest.writeString(rev);
		dest.writeLong(modify);
		dest.writeLong(size);
		dest.writeInt(index);
	}

	public static final Parcelable.Creator<NetFileItem> CREATOR = new Parcelable.Creator<NetFileItem>() {
		@Override
		public NetFileItem[] newArray(int size) {
			return new NetFileItem[size];
		}

		@Override
		public NetFileItem createFromParcel(Parcel in) {
			NetFileItem info = new NetFileItem();
			info.path = in.readString();
			info.rev = in.readString();
			info.modify = in.readLong();
			info.size = in.readLong();
			// index comes back as written, so an item never placed in a list keeps its default of
			// -1.
			info.index = in.readInt();
			return info;
		}
	};
}
