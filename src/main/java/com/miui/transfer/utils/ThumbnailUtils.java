/*
 * Produces images for transfer records: MediaStore thumbnails, image files scaled toward a target
 * size, and contact photos from the contacts provider. fetchReceiveThumbnail and
 * fetchSendThumbnail chain these as fallbacks, trying a stored thumbnail first, then a downsampled
 * decode of the full file, then a file icon or a bundled default drawable picked by content type.
 * Most failures are caught and lead to null or to the next fallback rather than an exception.
 */
package com.miui.transfer.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;

import com.lenovo.channel.base.ShareRecord;
import com.lenovo.content.base.ContentItem;
import com.lenovo.content.base.ContentType;
import com.lenovo.content.item.ContactItem;
import com.miui.transfer.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import miui.util.FileIconHelper;

public class ThumbnailUtils {

	/**
	 * Treats id as a MediaStore image id; a non-numeric id, a missing thumbnail or any decode
	 * error is swallowed and gives null.
	 */
	public static Bitmap getPhotoThumbnail(Context ctx, String id) {
		Bitmap bitmap = null;
		try {
			int photoid = Integer.parseInt(id);
			String thumbPath = getMiniThumbnailPath(ctx.getContentResolver(), photoid);
			bitmap = BitmapFactory.decodeFile(thumbPath);
		} catch (Throwable e) {
		}
		return bitmap;
	}
    /**
     * Returns the file path of the image's MINI_KIND thumbnail, or null when the provider has
     * none; the cursor is closed either way, and a failure to close is only logged.
     */
    public static String getMiniThumbnailPath(ContentResolver cr, int imageid) {
        String thumbPath = null;
        String[] projection = new String[] {
                MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.DATA
        };
        Cursor cursor = MediaStore.Images.Thumbnails.queryMiniThumbnail(cr, imageid,
                MediaStore.Images.Thumbnails.MINI_KIND, projection);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
                thumbPath = cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                    Log.w("ThumbnailUtils", "close cursor failed, " + e.getMessage());
                }
            }
        }

        return thumbPath;
    }

	/**
	 * Decodes the whole file, then, only when either side exceeds its bound, scales and
	 * center-crops it to exactly width by height and recycles the full-size bitmap. A 100 by 80
	 * image with bounds 200 by 150 comes back untouched; a file that can't be decoded gives null.
	 */
	public static Bitmap getThumbnail(String imagepath, int width, int height) {
		Bitmap bm = BitmapFactory.decodeFile(imagepath);
		if (bm != null) {
			if (bm.getWidth() > width || bm.getHeight() > height) {
				try {

					bm = android.media.ThumbnailUtils.extractThumbnail(bm, width, height,
							android.media.ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return bm;
	}

	/**
	 * Reads the file twice: a bounds-only pass to get the dimensions, then the real decode with
	 * the chosen sample size. A path that can't be opened throws FileNotFoundException, and an
	 * OutOfMemoryError during the real decode yields null.
	 */
	public static Bitmap getBitmapSample(String imagePath, int width, int height)
			throws FileNotFoundException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		InputStream inputStream;
		Bitmap bm = null;
		// Both bounds collapse to the larger one, so the target is a square of that size rather
		// than separate width and height limits.
		int IMAGE_MAX_SIZE = Math.max(height, width);
		int b = 1;

		inputStream = new FileInputStream(imagePath);

		opt.inDither = false;
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(inputStream, null, opt);
		// power-of-two sample size that brings the larger side near IMAGE_MAX_SIZE
		if (opt.outHeight > IMAGE_MAX_SIZE || opt.outWidth > IMAGE_MAX_SIZE) {
			// Example: a 1600 by 1200 image with bound 200 gives 200/1600 = 0.125, whose log base
			// 0.5 is 3, so b = 8 and the decode is 200 by 150; a 1000-pixel side gives 2.32,
			// rounded to 2, so b = 4 and 250 pixels, meaning rounding can leave the result
			// somewhat above the bound.
			b = (int) Math.pow(2,
					(int) Math.round(Math.log(IMAGE_MAX_SIZE
								/ ((double) Math.max(opt.outHeight, opt.outWidth)))
							/ Math.log(0.5)));
		}
		try {
			inputStream.close();
		} catch (IOException e1) {
		}

		// A fresh stream is needed because the bounds-only pass has already consumed the first
		// one.
		inputStream = new FileInputStream(imagePath);

		opt.inJustDecodeBounds = false;
		opt.inSampleSize = b;
		opt.inDither = false;
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			bm = BitmapFactory.decodeStream(inputStream, null, opt);
		} catch (OutOfMemoryError o) {
			o.printStackTrace();
		}
		try {
			inputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bm;
	}
	/**
	 * Finds the contact's PHOTO_ID, then reads the PHOTO blob from the Data row with that id. A
	 * contact without a photo id makes the second query compare against null and match no rows, so
	 * the result is null, as it also is when the blob is null.
	 */
	public static Drawable getPersonPhoto(Context context,
			int id) {
		Drawable drawable = null;
		String[] projection1 = new String[] {
				ContactsContract.Contacts.PHOTO_ID
		};
		String selection1 = ContactsContract.Contacts._ID + " = " + id;

		ContentResolver cr = context.getContentResolver();
		Cursor cur1 = cr.query(ContactsContract.Contacts.CONTENT_URI, projection1, selection1,
				null, null);
		String photo_id = null;
		if (cur1.getCount() > 0) {

			cur1.moveToFirst();
			photo_id = cur1.getString(0);
		}
		cur1.close();

        String[] projection = new String[] {
            ContactsContract.CommonDataKinds.Photo.PHOTO
        };
		String selection = ContactsContract.Data._ID + " = " + photo_id;

		Cursor cur = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, null,
				null);
		cur.moveToFirst();
		if (cur.getCount() >= 0 && cur.getCount() != 0) {

			byte[] contactIcon = cur.getBlob(0);
			cur.close();
			if (contactIcon == null) {
				return null;
			} else {

				Bitmap photo = BitmapFactory.decodeByteArray(contactIcon, 0,
						contactIcon.length);
				drawable = new BitmapDrawable(photo);
				return drawable;

			}
		}
		cur.close();
		return drawable;
	}

	/**
	 * For photos it tries the stored thumbnail path, then a downsampled decode of the received
	 * file; if both fail, or for other types, it takes the FileIconHelper icon for the path, and
	 * only when the path is null or empty a bundled default chosen by content type. Any exception
	 * returns whatever drawable had been set so far.
	 */
	public static Drawable fetchReceiveThumbnail(Context ctx, ShareRecord sr, int width, int height) {
		Drawable drawable = null;

		try {
			ContentItem ci = sr.getItem();
			if (ci.getContentType() == ContentType.PHOTO) {
				Bitmap bm = getThumbnail(ci.getThumbnailPath(), width, height);
				if (bm != null) {
					drawable = new BitmapDrawable(bm);
					return drawable;
				} else {
					try {
						bm = getBitmapSample(sr.getItem().getFilePath(), width, height);
						if (bm != null) {
							drawable = new BitmapDrawable(bm);
							return drawable;
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}

			if (ci.getFilePath() != null && !ci.getFilePath().isEmpty()) {
				drawable = FileIconHelper.getFileIcon(ctx, ci.getFilePath());
			} else {
				switch (sr.getItem().getContentType()) {
				case PHOTO:
					drawable = ctx.getResources().getDrawable(R.drawable.photo_default);
					break;
				case MUSIC:
					drawable = ctx.getResources().getDrawable(R.drawable.audio_default);
					break;
				case VIDEO:
					drawable = ctx.getResources().getDrawable(R.drawable.video_default);
					break;
				case CONTACT:
					drawable = ctx.getResources().getDrawable(R.drawable.contact_default);
					break;
				default:
					drawable = ctx.getResources().getDrawable(R.drawable.file_default);
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return drawable;

	}

	/**
	 * App, music, video and file items get the FileIconHelper icon for their path; photos try the
	 * MediaStore thumbnail for the item id, then the thumbnail path, then a downsampled decode,
	 * ending at photo_default; contacts use the contact photo or contact_default. Content types
	 * outside these cases return null, and runtime exceptions are not caught here.
	 */
	public static Drawable fetchSendThumbnail(Context context, ShareRecord sr, int width, int height) {
		String metadataId = null;
		Drawable drawable = null;
		ContentType ct = sr.getItem().getContentType();
		metadataId = sr.getItem().getId();

		switch (ct) {
		case APP:
		case MUSIC:
		case VIDEO:
		case FILE:
			drawable = FileIconHelper.getFileIcon(context, sr.getItem().getFilePath());
			break;
		case PHOTO:
			// This step succeeds only when the item id is numeric and MediaStore holds a mini
			// thumbnail for it.
			Bitmap bm = getPhotoThumbnail(context, metadataId);
			if (bm != null) {
				drawable = new BitmapDrawable(bm);
			} else {
				bm = getThumbnail(sr.getItem().getThumbnailPath(), width, height);
				if (bm != null) {
					drawable = new BitmapDrawable(bm);
				} else {
					try {
						bm = getBitmapSample(sr.getItem().getFilePath(), width, height);
						if (bm != null) {
							drawable = new BitmapDrawable(bm);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

				}
				if (drawable == null) {
					drawable = context.getResources().getDrawable(R.drawable.photo_default);
				}
			}
			break;
		case CONTACT:
			// The cast means a CONTACT record must carry a ContactItem.
			drawable = getPersonPhoto(context, ((ContactItem) sr.getItem()).getContactId());
			if (drawable == null) {
				drawable = context.getResources().getDrawable(R.drawable.contact_default);
			}
			break;
		}

		return drawable;

	}
}
