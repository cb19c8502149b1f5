/*
 * Builds an encoded MMS send-request PDU for a stored message. buildPdu sets the sender from the
 * device line number when one is known, then the recipients, message class, a one-week expiry and
 * disabled reports. It then calls createMMSPduBody, which loads the message's attachment rows from
 * the database, reads each file's bytes and appends one PDU part per attachment through
 * addBodyParts. When more than one part was added, a SMIL layout built from those parts is
 * inserted first. The summed attachment byte count comes back through a SizeHolder and is set as
 * the message size before PduComposer encodes the request.
 */
package mms;

import android.content.Context;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.pdu.CharacterSets;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduHeaders;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.zalneren.callsautoresponder.data.Attachment;

import app.util.FileUtils;
import app.util.SizeHolder;
import app.util.StepResult;

import app.db.DbHandler;

import logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MmsUtils2 {
	
	/**
	 * Holds one attachment's bytes, name, MIME type and source file URI between reading the file
	 * and building its PDU part; it is non-static, so it is created from an instance method.
	 */
	public class AttachmentPart {
		public byte[] data;
		public String name = "";
		public String contentType = "";
		public Uri dataUri;
	}
	
	/**
	 * Appends one UTF-8 part per attachment in list order and returns the sum of their data
	 * lengths, e.g. parts of 1000, 2000 and 500 bytes return 3500; each part's data must be
	 * non-null since its length is read.
	 */
	private static int addBodyParts(ArrayList<AttachmentPart> parts, PduBody body) {
		int totalMMSSize = 0;
		for (AttachmentPart part: parts)
		{
			// Create a new part
			PduPart pduPart = new PduPart();
			// Set Charset.
			pduPart.setCharset(CharacterSets.UTF_8);
			// Set name and Content-Type.
			pduPart.setName(part.name.getBytes());
			pduPart.setContentType(part.contentType.getBytes());
			// On OutOfMemoryError the copy is retried once after a GC; a second failure is not
			// caught and propagates to the caller.
			try {
				pduPart.setData(part.data);
			} catch (OutOfMemoryError e) {
				if (Logger.debugEnabled) Logger.error("MMSUtils", "addBodyParts. out of memory err before GC ", e);

				System.gc();
				pduPart.setData(part.data);
			}
			
			if(part.dataUri != null)
			{
				pduPart.setDataUri(part.dataUri);
			}
			body.addPart(pduPart);
			if (Logger.debugEnabled) Logger.debug("MMSUtils", "totalMMSSize:" + totalMMSSize + " part.Data.length:" + part.data.length);

			totalMMSSize += part.data.length;
			if (Logger.debugEnabled) Logger.debug("MMSUtils", "totalMMSSize:" + totalMMSSize);

		}
		return totalMMSSize;
	}
	
	/**
	 * Always returns true, and the size holder is left unchanged, so the reported message size
	 * counts attachment bytes only.
	 */
	@SuppressWarnings({ "unused", "deprecation" })
	private static boolean addSmilPart(final Context context, PduBody body,
			SizeHolder messageSizeHolder) {
		// Builds a SMIL presentation from the parts already in the body and inserts it as the
		// first part.
		if (Logger.debugEnabled) Logger.debug("MMSUtils", "addSmilPart. Adding SMIL part to MMS message ");

		// Built before the SMIL part is inserted, so the layout lists only the attachment parts
		// and not itself.
		String smilDoc = buildSmil(body);

		// Create a new 0-th part containing the SMIL.
		PduPart smilPart = new PduPart();
		// Set Charset.
		smilPart.setCharset(CharacterSets.UTF_8);
		// Set name and Content-Type.
		smilPart.setName("SMILDocument.smil".getBytes());
		smilPart.setContentType("application/smil".getBytes());
		smilPart.setData(smilDoc.getBytes());

		// Index 0 places the presentation ahead of the attachments it references.
		body.addPart(0, smilPart);

		if (Logger.debugEnabled) Logger.debug("MMSUtils", "SMILDocument: " + smilDoc);

		return true;
	}

	/**
	 * One slide per part, showing it by its name, which also becomes the part's Content-Location
	 * so the reference resolves: images and videos in the upper region, text below, audio played.
	 */
	private static String buildSmil(PduBody body) {
		StringBuilder slides = new StringBuilder();
		for (int i = 0; i < body.getPartsNum(); i++) {
			PduPart part = body.getPart(i);
			part.setContentLocation(part.getName());
			String type = new String(part.getContentType());
			// Any type that is not image, video or audio, e.g. application/pdf, falls back to a
			// text slide.
			String tag = type.startsWith("image/") ? "img" : type.startsWith("video/") ? "video" : type.startsWith("audio/") ? "audio" : "text";
			// Audio gets no region because it has nothing to display; images and videos share the
			// upper region.
			String region = tag.equals("audio") ? "" : tag.equals("text") ? " region=\"Text\"" : " region=\"Image\"";
			// Each slide lasts five seconds; names are HTML-encoded so quotes or ampersands in a
			// file name cannot break the src attribute.
			slides.append("<par dur=\"5000ms\"><").append(tag).append(" src=\"")
					.append(TextUtils.htmlEncode(new String(part.getName()))).append('"').append(region).append("/></par>");
		}
		// The Image region takes the top 80% of the screen and Text the bottom 20%, matching the
		// region names the slides use.
		return "<smil><head><layout><root-layout/>"
				+ "<region id=\"Image\" top=\"0\" left=\"0\" height=\"80%\" width=\"100%\" fit=\"meet\"/>"
				+ "<region id=\"Text\" top=\"80%\" left=\"0\" height=\"20%\" width=\"100%\" fit=\"scroll\"/>"
				+ "</layout></head><body>" + slides + "</body></smil>";
	}
	
	/**
	 * Result success is written only when a SMIL part is added, that is with two or more
	 * attachments; with zero or one it is left as the caller set it.
	 */
	private void createMMSPduBody(Context context, int messageId, PduBody pduBody, final StepResult result, final SizeHolder messageSizeHolder) {
		Logger.debug("MMSUtils", "createMMSPduBody. messageId=" + messageId);
		
		DbHandler dbHandler = DbHandler.getInstance(context);
		ArrayList<Attachment> atts = dbHandler.getAttachmentDb().getByMessageId(messageId);
		ArrayList<AttachmentPart> parts = new ArrayList<AttachmentPart>();
		
		Logger.debug("MMSUtils", "createMMSPduBody. Check for attachemnt. atts.size="+atts.size());
		// Remembers the index already retried, so a repeated OutOfMemoryError on the same
		// attachment skips it instead of retrying without end.
		int retriedIndex = -1;
		for (int i = 0; i < atts.size(); i++) {
			
			Logger.debug("MMSUtils", "createMMSPduBody. Adding parts patrs-ArrayList " + i+"1:");
			try {
				AttachmentPart part = new AttachmentPart();
				Attachment att = atts.get(i);
				String path = att.getFilePath();
				
				Uri uri = Uri.parse(path);
				if(Logger.debugEnabled) Logger.debug("MMSUtils", "add to pdu body next attachment : "+path);
				File f = new File(uri.getPath());
				
				part.name = att.getFileName();
				// With no stored name the last path segment is used, e.g. /sdcard/pics/a.jpg gives
				// a.jpg.
				if(part.name == null) {
					part.name = path.substring(path.lastIndexOf(File.separator) + 1);
				}			
				part.dataUri = Uri.fromFile(f);
				part.data = getFileDataBytes(f);
				part.contentType = Attachment.getMimeType(FileUtils.parseFileExtension(path));
				
				parts.add(part);
				
				if(Logger.debugEnabled) Logger.debug("MMSUtils", "att part Name:" + part.name + " mimetype:" + part.contentType + " uri:" + part.dataUri.toString());
			} catch (OutOfMemoryError e) {
				// Retry the same attachment once after garbage collection.
				if (retriedIndex != i) {
					retriedIndex = i;
					// Decrementing makes the loop's increment revisit the same index; on a second
					// failure at that index the attachment is dropped and the loop moves on.
					i--;
				}
				System.gc();
			} catch (IOException e) {
				if (Logger.debugEnabled) Logger.error("MMSUtils", "createMMSPduBody exception", e);
			}
		}
		
		// Logs any parts the body already holds before the attachments are appended.
		for (int i = 0; i < pduBody.getPartsNum(); i++) {
			PduPart pp = pduBody.getPart(i);
			if (Logger.debugEnabled) Logger.debug("MMSUtils", "next part index " + i + " Filename " + new String(pp.getFilename()));
		}

		// The size covers attachment data only, because it is computed before the SMIL part
		// exists.
		messageSizeHolder.size = addBodyParts(parts, pduBody);
		if(Logger.debugEnabled) Logger.debug("MMSUtils", "createMMSPduBody. Attachments count :" + parts.size());
		if(parts.size() > 1)
		{			
			result.success = addSmilPart(context, pduBody, messageSizeHolder);
		}
	}
	
	
	
	/**
	 * Returns the file's content, or throws IOException when the file does not exist; an empty
	 * file returns a zero-length array rather than failing.
	 */
	private static byte[] getFileDataBytes(final File file) throws IOException {
		BufferedInputStream bis = null;
		FileInputStream fi = null;
		byte[] bs = null;
		if(file.exists())
		{
			try {
				// Opening is retried once after a GC if allocation fails.
				try {
					fi = new FileInputStream(file);
					bis = new BufferedInputStream(fi);
				} catch (OutOfMemoryError e) {
					// retry once after freeing memory
					System.gc();
					fi = new FileInputStream(file);
					bis = new BufferedInputStream(fi);
				}
			} catch (Throwable e) {
				// opening failed: close what was opened and pass the error on
				if (fi != null) {
					try {
						fi.close();
					} catch (IOException e1) {
					}
				}
				throw e;
			}
			
			try {
				bs = new byte[bis.available()];
				bis.read(bs);
			} catch (IOException e) {
			}
			
			try {
				fi.close();
			} catch (IOException e) {				
			}
			
			try {
				bis.close();
			} catch (IOException e) {
			}
		} else if(Logger.debugEnabled) {
			Logger.debug("MMSUtils", "File " + file.getAbsolutePath() + " don't exist.");
		}
		if (bs != null) {
			return bs;
		}

		throw new IOException("getFileDataBytes: Error getting the file data. file = "+file.getName());
	}
	
/**
 * Reads the device's own number from TelephonyManager; it can be null or empty, and may throw
 * SecurityException without phone-state permission.
 */
private static String getLineNumber(Context context) throws SecurityException {
	TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	return tm.getLine1Number();
}

	/**
	 * 
	 * @param messageId
	 * The id of the message whose attachments are added.
	 * @param recipients
	 * Space-separated recipient addresses.
	 * @return
	 * The encoded send request PDU.
	 */
public byte[] buildPdu(Context context, int messageId, String recipients) {
		
		Logger.debug("MMSUtils", "buildPdu messageId=" + messageId + " recipients=" + recipients);
		SendReq sendReq = new SendReq();

		final StepResult result = new StepResult();
		final SizeHolder messageSizeHolder = new SizeHolder(0);
		
		// The From header is set only when a number is known, so null and empty both leave it
		// unset.
		String lineNumber = getLineNumber(context);
		Logger.info("MMSUtils", "lineNumber=" + lineNumber);
		if(!TextUtils.isEmpty(lineNumber)) {
			sendReq.setFrom(new EncodedStringValue(lineNumber));
		}
		
		// Recipients are split on single spaces.
		EncodedStringValue[] adresses = EncodedStringValue
				.encodeStrings(recipients.split(" "));
	
		if(adresses != null){
			sendReq.setTo(adresses);
		}
		
		PduBody pduBody = new PduBody();
		// Must run before setMessageSize, since the size holder is filled while the body is built.
		createMMSPduBody(context, messageId, pduBody, result, messageSizeHolder);
		sendReq.setBody(pduBody);		
		sendReq.setMessageSize(messageSizeHolder.size);

		sendReq.setMessageClass("personal".getBytes());
		// Expiry is given in seconds: 7 × 24 × 3600 = 604800.
		sendReq.setExpiry(7*24*3600); // 1 week

		// A rejected header value is ignored and the request is still encoded.
		try {
			sendReq.setDeliveryReport(PduHeaders.VALUE_NO);
			sendReq.setReadReport(PduHeaders.VALUE_NO);
		} catch (InvalidHeaderValueException e) {
		}
		
		// create request

		return new PduComposer(context, sendReq).make();
	}
}
