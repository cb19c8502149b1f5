/*
 * An image span that also carries an attachment's type, list position, file path and URI, and can
 * be flattened into a Parcel and rebuilt from it. Callers create it from a bitmap or resource and
 * fill the fields through the setters; writeToParcel and the private Parcel constructor carry
 * those fields across.
 */
package com.zalneren.callsautoresponder.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.style.ImageSpan;

import com.zalneren.callsautoresponder.CallsAutoresponderApplication;

import logging.Logger;

public class AttachmentImageSpan extends ImageSpan implements Parcelable {

	private int type;
	private int position;
	private String path;
	private Uri uri;

	/**
	 * Android calls this to rebuild spans from a Parcel, passing it to the private Parcel
	 * constructor.
	 */
	public static final Creator<AttachmentImageSpan> CREATOR = new Creator<AttachmentImageSpan>() {
		
		@Override
		public AttachmentImageSpan createFromParcel(Parcel source) {
			return new AttachmentImageSpan(source);
		}
		
		@Override
		public AttachmentImageSpan[] newArray(int size) {
			return new AttachmentImageSpan[size];
		}

	};
	
	@Override
	public int describeContents() {
		return (this.uri+this.path+this.type).hashCode();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		if (Logger.ENABLED) Logger.log("AttachmentImageSpan", "writeToParcel");
		// The write order of type, position, path and then the URI as text must match the read
		// order in the Parcel constructor.
		dest.writeInt(this.type);
		dest.writeInt(this.position);
		dest.writeString(this.path);
		dest.writeString(this.uri.toString());
	}

	public AttachmentImageSpan(Context context, Bitmap b) {
		super(context,b);
	}

	public AttachmentImageSpan(Context context, int resourceId) {
		super(context, resourceId);
	}

	/**
	 * A Parcel has no Context or image, so the span is built on the application context with
	 * Uri.EMPTY as its image source, and then only the four fields are restored.
	 */
	private AttachmentImageSpan(Parcel in) {
		super(CallsAutoresponderApplication.getAppContext(), Uri.EMPTY);
		this.type=in.readInt();
		this.position=in.readInt();
		this.path = in.readString();
		// The URI was written as a string, so it is parsed back into a Uri here.
		this.uri = Uri.parse(in.readString());
		if (Logger.ENABLED) Logger.log("AttachmentImageSpan", "AttachmentImageSpan CTOR");
	}

	public String getPath() {
		return path;
	}

	public int getPosition() {
		return position;
	}

	public Uri getUri() {
		return uri;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
