/*
 * Holds one cached album item, taken either from a Drive file or from a local document, as a Room
 * row keyed by recordId. The two building constructors fill the same fields from different
 * sources. Both parse a capture time out of the file name. Both choose video metadata for names
 * ending in mp4 and image bounds otherwise, with duration -1 for images. The no-argument
 * constructor and the setters let Room build rows read back from the table.
 */
package com.alderex.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.google.api.services.drive.model.File;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * The table name defaults to the class name, which matches the table created in
 * CacheAlbumDatabase_Impl.
 */
@Entity
public class CacheAlbumRecord {
    /**
     * The column is NOT NULL, so a row whose recordId is null cannot be stored.
     */
    @PrimaryKey
    @NonNull
    private String recordId;
    private Integer width;
    private Integer height;
    private String name;
    private String thumbnaiLink;
    private String mimeType;
    private Long createdTime;
    private Long duration;
    private Long length;
    private String deviceID;
    /**
     * Neither building constructor sets this field, so new records store NULL until setFavorited
     * or updateFavorite changes it.
     */
    private Boolean favorited;

    public CacheAlbumRecord(){

    }

    /**
     * Throws StringIndexOutOfBoundsException for names shorter than 19 characters, ParseException
     * for an unparseable stamp, and NullPointerException when the matching media metadata is
     * absent.
     */
    public CacheAlbumRecord(String id,File file ) throws ParseException,NullPointerException,RuntimeException{
        recordId = file.getId();
        name = file.getName();
        thumbnaiLink = file.getThumbnailLink();
        mimeType = file.getMimeType();
        deviceID = id;

        //Load created
        String timeFile;
        // Expects a 15-character yyyyMMdd_HHmmss stamp followed by exactly four characters. For
        // IMG_20200131_235959.jpg, which has length 23, the slice is 4 to 19, giving
        // 20200131_235959.
        timeFile = name.substring(name.length()-19,name.length()-19+15);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The stamp is parsed in the device's default time zone into epoch milliseconds. The
        // format is lenient, so out-of-range fields roll over instead of failing.
        createdTime = format.parse(timeFile).getTime();

        //Load length
        length = file.getSize();

        // The branch is chosen by name suffix, not by mimeType. Any name ending in mp4, even one
        // with no dot, takes the video branch.
        if(name.endsWith("mp4")){
            //Load metadata
            width = file.getVideoMediaMetadata().getWidth();
            height = file.getVideoMediaMetadata().getHeight();
            duration = file.getVideoMediaMetadata().getDurationMillis();
        }else{
            //Load metadata
            width = file.getImageMediaMetadata().getWidth();
            height = file.getImageMediaMetadata().getHeight();
            duration = (long) -1;

        }
    }

    /**
     * Every failure, checked or not, is caught and rethrown unchanged through sneakyThrow. The
     * declared exceptions therefore do not limit what can escape.
     */
    public CacheAlbumRecord(Context context, String id, DocumentFile file ) throws ParseException,NullPointerException,RuntimeException{
        try {
            // The URI path serves as both the key and the thumbnail link, so two documents with
            // the same path collide on insert.
            recordId = file.getUri().getPath();
            name = file.getName();
            thumbnaiLink = file.getUri().getPath();
            mimeType = file.getType();
            deviceID = id;

            //Load created
            String timeFile;
            // Here the stamp is the 15 characters before the last underscore. In
            // VID_20200131_235959_1.mp4 the last underscore is at index 19, giving
            // 20200131_235959. A name with no underscore gives -1, and the substring then throws.
            int edit = name.lastIndexOf("_");
            timeFile = name.substring(edit-15,edit);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss");
            createdTime = format.parse(timeFile).getTime();

            //Load length
            length = file.length();

            if(name.endsWith("mp4")){
                //Load metadata
                MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                try {
                    metaRetriever.setDataSource(context,file.getUri());
                    // A null frame or a missing duration makes this throw, after the retriever is
                    // released. Width and height come from the decoded first frame.
                    Bitmap thumbnail = metaRetriever.getFrameAtTime();
                    width = thumbnail.getWidth();
                    height = thumbnail.getHeight();
                    duration = Long.parseLong(metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } finally {
                    metaRetriever.release();
                }
            }else{
                //Load metadata
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // A bounds-only decode reads the header without allocating pixels. If the file
                // cannot be decoded, outWidth and outHeight are set to -1.
                options.inJustDecodeBounds = true;
                // The URI path is read as a file-system path, which names the actual file only for
                // a file-scheme URI.
                BitmapFactory.decodeFile(new java.io.File(file.getUri().getPath()).getAbsolutePath(), options);
                height = options.outHeight;
                width = options.outWidth;
                duration = (long) -1;

            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public String getRecordId() {
        return recordId;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public String getName() {
        return name;
    }

    public String getThumbnaiLink() {
        return thumbnaiLink;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public Long getDuration() {
        return duration;
    }

    public Long getLength() { return length; }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public Boolean getFavorited() {
        return favorited;
    }

    public void setFavorited(Boolean favorited) {
        this.favorited = favorited;
    }

    public void setRecordId(String recordId) {
        this.recordId = recordId;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnaiLink(String thumbnaiLink) {
        this.thumbnaiLink = thumbnaiLink;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public void setLength(Long length) {
        this.length = length;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the original throwable escapes
        // unchanged. The RuntimeException return type lets callers write throw sneakyThrow(...),
        // even though the method never returns.
        throw (T) thrown;
    }
}
