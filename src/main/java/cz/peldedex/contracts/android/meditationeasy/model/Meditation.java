/*
 * Meditation holds one meditation row, with English and German variants of each text, audio and
 * thumbnail field, and maps it to and from the provider's Meditations table through
 * toContentValues and fromCursor. Getters that take a language pick the "en" or "de" field and
 * return null for any other code. The location helpers build a path under the app's external files
 * directory from the id plus a suffix. They fall back to the online value stored in the row when
 * no local file exists. Setters and counters change fields in memory only; toContentValues reads
 * whatever the fields hold at the time it is called.
 */
package cz.peldedex.contracts.android.meditationeasy.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import cz.peldedex.contracts.android.meditationeasy.data.provider.MeditationContent;
import cz.peldedex.contracts.android.meditationeasy.utils.SharedPrefUtils;

import java.io.File;

/**
 * Implements raw Comparable, so compareTo takes Object and orders meditations by id alone; see
 * compareTo for how equal ids are treated.
 */
public class Meditation implements Comparable{

    /**
     * Written to the ID column and used as the leading part of every local audio and thumbnail
     * file name, for example "7.audio_en".
     */
    private int id;
    private int weekId;

    private String nameEn;
    private String nameDe;
    private String descriptionEn;
    private String descriptionDe;
    private String preparationEn;
    private String preparationDe;
    private String recommendationEn;
    private String recommendationDe;

    /**
     * Online audio value per language, returned by getOnlineAudioFile and used as the fallback
     * when no local audio file exists or the meditation is a preview.
     */
    private String audioFileOnlineDe;
    private String audioFileOnlineEn;
    /**
     * Thumbnail values per language, plain and cropped; the location helpers return them when the
     * matching local file is absent.
     */
    private String thumbFileEn;
    private String thumbFileCroppedEn;
    private String thumbFileDe;
    private String thumbFileCroppedDe;

    private int length;
    private int views;
    private boolean isFavorite;
    private boolean wasPlayed;
    private boolean isMyStyle;

    /**
     * Category codes stored and read as plain ints; this class never interprets their values.
     */
    private int posture;
    private int element;
    private int difficulty;
    private int activity;

    /**
     * Per-language download flags; isDownloaded is true only when both are set.
     */
    private boolean downloadedEn;
    private boolean downloadedDe;
    /**
     * Changes both audio location helpers: it adds a "_preview" suffix to the saved-language path
     * and forces the online URL in the per-language path.
     */
    private boolean preview;
    /**
     * Kept as the raw string read from the cursor; it is never parsed here.
     */
    private String updatedAt;

    /**
     * Full constructor used by fromCursor. Most arguments are Strings, so the order matters and a
     * swap would not be caught by the compiler. Audio comes German first, then English. Thumbnails
     * come English plain, English cropped, then German plain, German cropped.
     */
    public Meditation(int id, int weekId, String nameEn, String nameDe, String descriptionEn, String descriptionDe, String preparationEn, String preparationDe, String recommendationEn, String recommendationDe, String audioFileOnlineDe, String audioFileOnlineEn, String thumbFileEn, String thumbFileCroppedEn, String thumbFileDe, String thumbFileCroppedDe, int length, int views, boolean isFavorite, boolean wasPlayed, boolean isMyStyle, int posture, int element, int difficulty, int activity, boolean downloadedEn, boolean downloadedDe, boolean preview, String updatedAt) {
        this.id = id;
        this.weekId = weekId;
        this.nameEn = nameEn;
        this.nameDe = nameDe;
        this.descriptionEn = descriptionEn;
        this.descriptionDe = descriptionDe;
        this.preparationEn = preparationEn;
        this.preparationDe = preparationDe;
        this.recommendationEn = recommendationEn;
        this.recommendationDe = recommendationDe;
        this.audioFileOnlineDe = audioFileOnlineDe;
        this.audioFileOnlineEn = audioFileOnlineEn;
        this.thumbFileEn = thumbFileEn;
        this.thumbFileCroppedEn = thumbFileCroppedEn;
        this.thumbFileDe = thumbFileDe;
        this.thumbFileCroppedDe = thumbFileCroppedDe;
        this.length = length;
        this.views = views;
        this.isFavorite = isFavorite;
        this.wasPlayed = wasPlayed;
        this.isMyStyle = isMyStyle;
        this.posture = posture;
        this.element = element;
        this.difficulty = difficulty;
        this.activity = activity;
        this.downloadedEn = downloadedEn;
        this.downloadedDe = downloadedDe;
        this.preview = preview;
        this.updatedAt = updatedAt;
    }

    /**
     * English-only constructor: every German text, audio and thumbnail field stays null, so
     * toContentValues would write null into those columns. Unlike the other two constructors,
     * audioFileOnlineEn is the last argument.
     */
    public Meditation(int id, int weekId, String nameEn, String descriptionEn, String preparationEn, String recommendationEn, String thumbFileEn, String thumbFileCroppedEn, int length, int views, boolean isFavorite, boolean wasPlayed, boolean isMyStyle, int posture, int element, int difficulty, int activity, boolean downloadedEn, boolean downloadedDe, boolean preview, String updatedAt, String audioFileOnlineEn) {
        this.id = id;
        this.weekId = weekId;
        this.nameEn = nameEn;
        this.descriptionEn = descriptionEn;
        this.preparationEn = preparationEn;
        this.recommendationEn = recommendationEn;
        this.thumbFileEn = thumbFileEn;
        this.thumbFileCroppedEn = thumbFileCroppedEn;
        this.length = length;
        this.views = views;
        this.isFavorite = isFavorite;
        this.wasPlayed = wasPlayed;
        this.isMyStyle = isMyStyle;
        this.posture = posture;
        this.element = element;
        this.difficulty = difficulty;
        this.activity = activity;
        this.downloadedEn = downloadedEn;
        this.downloadedDe = downloadedDe;
        this.preview = preview;
        this.updatedAt = updatedAt;
        this.audioFileOnlineEn = audioFileOnlineEn;
    }

    /**
     * German-only constructor: every English field stays null, including the English audio and
     * thumbnails.
     */
    public Meditation(int id, int weekId, String nameDe, String descriptionDe, String preparationDe, String recommendationDe, String audioFileOnlineDe, String thumbFileDe, String thumbFileCroppedDe, int length, int views, boolean isFavorite, boolean wasPlayed, boolean isMyStyle, int posture, int element, int difficulty, int activity, boolean downloadedEn, boolean downloadedDe, boolean preview, String updatedAt) {
        this.id = id;
        this.weekId = weekId;
        this.nameDe = nameDe;
        this.descriptionDe = descriptionDe;
        this.preparationDe = preparationDe;
        this.recommendationDe = recommendationDe;
        this.audioFileOnlineDe = audioFileOnlineDe;
        this.thumbFileDe = thumbFileDe;
        this.thumbFileCroppedDe = thumbFileCroppedDe;
        this.length = length;
        this.views = views;
        this.isFavorite = isFavorite;
        this.wasPlayed = wasPlayed;
        this.isMyStyle = isMyStyle;
        this.posture = posture;
        this.element = element;
        this.difficulty = difficulty;
        this.activity = activity;
        this.downloadedEn = downloadedEn;
        this.downloadedDe = downloadedDe;
        this.preview = preview;
        this.updatedAt = updatedAt;
    }

    /**
     * Builds one value per column, including ID, so the row carries this object's id instead of
     * leaving it to the table. Booleans go in as Boolean values, and null strings are stored as
     * null.
     */
    public ContentValues toContentValues(){
        ContentValues values = new ContentValues();
        values.put(MeditationContent.Meditations.Columns.ID.getName(), id);
        values.put(MeditationContent.Meditations.Columns.WEEK_ID.getName(), weekId);

        values.put(MeditationContent.Meditations.Columns.NAME_EN.getName(), nameEn);
        values.put(MeditationContent.Meditations.Columns.NAME_DE.getName(), nameDe);
        values.put(MeditationContent.Meditations.Columns.DESCRIPTION_EN.getName(), descriptionEn);
        values.put(MeditationContent.Meditations.Columns.DESCRIPTION_DE.getName(), descriptionDe);
        values.put(MeditationContent.Meditations.Columns.PREPARATION_EN.getName(), preparationEn);
        values.put(MeditationContent.Meditations.Columns.PREPARATION_DE.getName(), preparationDe);
        values.put(MeditationContent.Meditations.Columns.RECOMMENDATION_EN.getName(), recommendationEn);
        values.put(MeditationContent.Meditations.Columns.RECOMMENDATION_DE.getName(), recommendationDe);

        values.put(MeditationContent.Meditations.Columns.AUDIO_FILE_ONLINE_DE.getName(), audioFileOnlineDe);
        values.put(MeditationContent.Meditations.Columns.AUDIO_FILE_ONLINE_EN.getName(), audioFileOnlineEn);
        values.put(MeditationContent.Meditations.Columns.THUMB_FILE_DE.getName(), thumbFileDe);
        values.put(MeditationContent.Meditations.Columns.THUMB_FILE_EN.getName(), thumbFileEn);
        values.put(MeditationContent.Meditations.Columns.THUMB_FILE_CROPPED_DE.getName(), thumbFileCroppedDe);
        values.put(MeditationContent.Meditations.Columns.THUMB_FILE_CROPPED_EN.getName(), thumbFileCroppedEn);

        values.put(MeditationContent.Meditations.Columns.LENGTH.getName(), length);
        values.put(MeditationContent.Meditations.Columns.VIEWS.getName(), views);
        values.put(MeditationContent.Meditations.Columns.IS_FAVORITE.getName(), isFavorite);
        values.put(MeditationContent.Meditations.Columns.WAS_PLAYED.getName(), wasPlayed);
        values.put(MeditationContent.Meditations.Columns.IS_MY_STYLE.getName(), isMyStyle);

        values.put(MeditationContent.Meditations.Columns.POSTURE.getName(), posture);
        values.put(MeditationContent.Meditations.Columns.ELEMENT.getName(), element);
        values.put(MeditationContent.Meditations.Columns.DIFFICULTY.getName(), difficulty);
        values.put(MeditationContent.Meditations.Columns.ACTIVITY.getName(), activity);

        values.put(MeditationContent.Meditations.Columns.DOWNLOADED_EN.getName(), downloadedEn);
        values.put(MeditationContent.Meditations.Columns.DOWNLOADED_DE.getName(), downloadedDe);
        values.put(MeditationContent.Meditations.Columns.PREVIEW.getName(), preview);
        values.put(MeditationContent.Meditations.Columns.UPDATED_AT.getName(), updatedAt);

        return values;
    }

    /**
     * Reads the cursor's current row, so the caller must position the cursor first.
     * getColumnIndexOrThrow throws IllegalArgumentException if the projection lacks any of these
     * columns, so the query must select all of them.
     */
    public static Meditation fromCursor(Cursor cursor){
        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.ID.getName()));
        int weekId = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.WEEK_ID.getName()));

        String nameEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.NAME_EN.getName()));
        String nameDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.NAME_DE.getName()));
        String descriptionEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.DESCRIPTION_EN.getName()));
        String descriptionDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.DESCRIPTION_DE.getName()));
        String preparationEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.PREPARATION_EN.getName()));
        String preparationDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.PREPARATION_DE.getName()));
        String recommendationEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.RECOMMENDATION_EN.getName()));
        String recommendationDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.RECOMMENDATION_DE.getName()));

        String audioFileOnlineDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.AUDIO_FILE_ONLINE_DE.getName()));
        String audioFileOnlineEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.AUDIO_FILE_ONLINE_EN.getName()));
        String thumbFileEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.THUMB_FILE_EN.getName()));
        String thumbFileDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.THUMB_FILE_DE.getName()));
        String thumbFileCroppedEn = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.THUMB_FILE_CROPPED_EN.getName()));
        String thumbFileCroppedDe = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.THUMB_FILE_CROPPED_DE.getName()));

        int length = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.LENGTH.getName()));
        int views = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.VIEWS.getName()));
        // Flags are stored as integers; they become booleans by a nonzero test when the object is
        // built below, so 0 maps to false and 1 or any other value maps to true.
        int isFavorite = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.IS_FAVORITE.getName()));
        int wasPlayed = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.WAS_PLAYED.getName()));
        int isMyStyle = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.IS_MY_STYLE.getName()));

        int posture = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.POSTURE.getName()));
        int element = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.ELEMENT.getName()));
        int difficulty = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.DIFFICULTY.getName()));
        int activity = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.ACTIVITY.getName()));

        int downloadedEn = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.DOWNLOADED_EN.getName()));
        int downloadedDe = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.DOWNLOADED_DE.getName()));
        int preview = cursor.getInt(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.PREVIEW.getName()));
        String updatedAt = cursor.getString(cursor.getColumnIndexOrThrow(MeditationContent.Meditations.Columns.UPDATED_AT.getName()));

        // Argument order must match the full constructor, with German audio before English and
        // English thumbnails before German.
        return new Meditation(id, weekId, nameEn, nameDe, descriptionEn, descriptionDe, preparationEn, preparationDe, recommendationEn, recommendationDe, audioFileOnlineDe, audioFileOnlineEn, thumbFileEn, thumbFileCroppedEn, thumbFileDe, thumbFileCroppedDe, length, views, isFavorite != 0, wasPlayed != 0, isMyStyle != 0, posture, element, difficulty, activity, downloadedEn != 0, downloadedDe != 0, preview != 0, updatedAt);
    }

    public String getDownloadedAudioLocation(Context context){
        String url = context.getExternalFilesDir(null) + "/" + id + ".audio_";

        url += SharedPrefUtils.getInstance(context).loadLang();
        if(preview){
            url += "_preview";
        }

        return "file://" + url;
    }

    public String getDownloadedAudioLocation(Context context, String lang){
        String url = context.getExternalFilesDir(null) + "/" + id + ".audio_";

        url += lang;
        if(preview){
            return getOnlineAudioFile(lang);
        }else{
            // Existence is checked at the moment of the call, so a file deleted later makes the
            // returned path stale.
            return new File(url).exists() ? new File(url).getAbsolutePath() : getOnlineAudioFile(lang);
        }
    }

    public String getDownloadedThumbLocation(Context context, String lang){
        String url = context.getExternalFilesDir(null) + "/" + id + ".thumb_";
        url += lang;

        if(new File(url).exists()){
            return "file://" + new File(url).getAbsolutePath();
        }else{
            return getThumb(lang);
        }
    }

    /**
     * Same lookup as the plain thumbnail, but on "<id>.thumb_cropped_<lang>", falling back to the
     * stored cropped thumbnail.
     */
    public String getDownloadedThumbCroppedLocation(Context context, String lang){
        String url = context.getExternalFilesDir(null) + "/" + id + ".thumb_cropped_";
        url += lang;

        if(new File(url).exists()){
            return "file://" + new File(url).getAbsolutePath();
        }else{
            return getThumbCropped(lang);
        }
    }

    /**
     * Gives the same result as the public getThumbFileCropped. Like every language selector here,
     * it calls equals on lang, so a null lang throws NullPointerException.
     */
    private String getThumbCropped(String lang){
        if(lang.equals("en")){
            return thumbFileCroppedEn;
        }else if(lang.equals("de")){
            return thumbFileCroppedDe;
        }else{
            return null;
        }
    }

    private String getThumb(String lang){
        if(lang.equals("en")){
            return thumbFileEn;
        }else if(lang.equals("de")){
            return thumbFileDe;
        }else{
            return null;
        }
    }

    public int getId() {
        return id;
    }

    public int getWeekId() {
        return weekId;
    }

    /**
     * Matching is exact and case-sensitive, so "EN" or "en-US" returns null rather than the
     * English name.
     */
    public String getName(String lang) {
        if(lang.equals("en")){
            return nameEn;
        }else if(lang.equals("de")){
            return nameDe;
        }else{
            return null;
        }
    }

    public String getDescription(String lang) {
        if(lang.equals("en")){
            return descriptionEn;
        }else if(lang.equals("de")){
            return descriptionDe;
        }else{
            return null;
        }
    }

    public String getPreparation(String lang) {
        if(lang.equals("en")){
            return preparationEn;
        }else if(lang.equals("de")){
            return preparationDe;
        }else{
            return null;
        }
    }

    public String getRecommendation(String lang) {
        if(lang.equals("en")){
            return recommendationEn;
        }else if(lang.equals("de")){
            return recommendationDe;
        }else{
            return null;
        }
    }

    public String getOnlineAudioFile(String lang) {
        if(lang.equals("en")){
            return audioFileOnlineEn;
        }else if(lang.equals("de")){
            return audioFileOnlineDe;
        }else{
            return null;
        }
    }

    public String getOnlineThumbFile(String lang) {
        if(lang.equals("en")){
            return thumbFileEn;
        }else if(lang.equals("de")){
            return thumbFileDe;
        }else{
            return null;
        }
    }

    public int getLength() {
        return length;
    }

    public int getViews() {
        return views;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isWasPlayed() {
        return wasPlayed;
    }

    public boolean isMyStyle() {
        return isMyStyle;
    }

    public int getPosture() {
        return posture;
    }

    public int getElement() {
        return element;
    }

    public int getDifficulty() {
        return difficulty;
    }

    public int getActivity() {
        return activity;
    }

    /**
     * True only when both languages are flagged; a meditation downloaded in one language reports
     * false.
     */
    public boolean isDownloaded() {
        return downloadedDe && downloadedEn;
    }

    public boolean isPreview() {
        return preview;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Changes only the in-memory count; the stored row changes only if the object is written back
     * through toContentValues.
     */
    public void addOneView(){
        views++;
    }

    public void setIsMyStyle(boolean isMyStyle) {
        this.isMyStyle = isMyStyle;
    }

    /**
     * Only ever sets a flag to true. An unrecognised language changes nothing, and a flag cannot
     * be cleared here; use the boolean overload for that.
     */
    public void setDownloaded(String lang) {
        if(lang.equals("en")){
            downloadedEn = true;
        }
        if(lang.equals("de")){
            downloadedDe = true;
        }
    }

    /**
     * Sets or clears both language flags together, so isDownloaded then returns the given value.
     */
    public void setDownloaded(boolean downloaded) {
        this.downloadedDe = downloaded;
        this.downloadedEn = downloaded;
    }

    public String getThumbFileCropped(String lang) {
        if(lang.equals("en")){
            return thumbFileCroppedEn;
        }else if(lang.equals("de")){
            return thumbFileCroppedDe;
        }else{
            return null;
        }
    }

    /**
     * Sorts in ascending id order. For example, id 3 compared with id 5 returns -1, and id 5
     * compared with id 3 returns 1. Equal ids also return 1, so two Meditations never compare as
     * equal. Any non-Meditation argument returns 0.
     */
    @Override
    public int compareTo(Object object) {
        if(object instanceof Meditation ) {
            if (((Meditation) object).getId() > getId()) {
                return -1;
            } else {
                return 1;
            }
        }
        return 0;
    }

    /**
     * These text and media setters change fields in memory only; the change reaches storage only
     * through a later toContentValues.
     */
    public void setNameEn(String nameEn) {
        this.nameEn = nameEn;
    }

    public void setNameDe(String nameDe) {
        this.nameDe = nameDe;
    }

    public void setDescriptionEn(String descriptionEn) {
        this.descriptionEn = descriptionEn;
    }

    public void setDescriptionDe(String descriptionDe) {
        this.descriptionDe = descriptionDe;
    }

    public void setPreparationEn(String preparationEn) {
        this.preparationEn = preparationEn;
    }

    public void setPreparationDe(String preparationDe) {
        this.preparationDe = preparationDe;
    }

    public void setRecommendationEn(String recommendationEn) {
        this.recommendationEn = recommendationEn;
    }

    public void setRecommendationDe(String recommendationDe) {
        this.recommendationDe = recommendationDe;
    }

    public void setAudioFileOnlineDe(String audioFileOnlineDe) {
        this.audioFileOnlineDe = audioFileOnlineDe;
    }

    public void setAudioFileOnlineEn(String audioFileOnlineEn) {
        this.audioFileOnlineEn = audioFileOnlineEn;
    }

    public void setThumbFileEn(String thumbFileEn) {
        this.thumbFileEn = thumbFileEn;
    }

    public void setThumbFileCroppedEn(String thumbFileCroppedEn) {
        this.thumbFileCroppedEn = thumbFileCroppedEn;
    }

    public void setThumbFileDe(String thumbFileDe) {
        this.thumbFileDe = thumbFileDe;
    }

    public void setThumbFileCroppedDe(String thumbFileCroppedDe) {
        this.thumbFileCroppedDe = thumbFileCroppedDe;
    }
}
