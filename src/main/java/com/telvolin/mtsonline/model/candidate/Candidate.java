/*
 * Holds one candidate's data for display and search: the name with its lowercase pinyin, the
 * initial letter and the sort key derived from it, int flags from the server, and upload and photo
 * locations. The char constructor builds a pinyin-mode entry that carries only an initial letter.
 * When equals is given a String it works as a search filter, and pinyin-mode entries never match
 * it.
 */
package com.telvolin.mtsonline.model.candidate;

import com.telvolin.mtsonline.util.PinyinUtils;

public class Candidate extends com.telvolin.mtsonline.model.Candidate {
    /**
     * False for ordinary candidates; only the char constructor sets it to true.
     */
    private boolean pinyinMode = false;
    private int mode;
    private String pinyin;
    private String sortKey;

    private char initial;
    private int incidentFlag = 0;
    private int photoTaken = 0;
    private int forceVerify;
    private int listPosition;

    //upload
    private String uploadUrl;
    private String bucketName;
    private String uploadPath;
    //photo
    private String photoUrl;

    public Candidate() {

    }

    /**
     * Leaves displayName, pinyin and sortKey unset, which is why equals rejects String matches for
     * such entries.
     */
    public Candidate(char initial) {
        this.pinyinMode = true;
        this.initial = initial;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * True when the server's photoTaken is 1, that is, a photo of this candidate exists. Any other
     * number, including the default 0, means no photo has been taken yet.
     */
    public boolean isPhotoTaken(){
        return this.photoTaken==1;
    }

    public boolean isPinyinMode() {
        return pinyinMode;
    }

    public char getInitial() {
        return initial;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * Against a String this is a case-insensitive substring test, not equality. For example, with
     * pinyin "zhangli" the query "LI" lowers to "li", indexOf finds it, and the result is true.
     * The name and the candidate number are tested the same way. Any other object goes to the
     * parent's equals.
     */
    @Override
    public boolean equals(Object o) {
        if (o.getClass() == String.class) {
            if (this.pinyinMode==false){
                String val = o.toString();
                return displayName.toLowerCase().indexOf(val.toLowerCase()) != -1
                        || pinyin.toLowerCase().indexOf(val.toLowerCase()) != -1 || (getCandidateNumber() != null && getCandidateNumber().toLowerCase().indexOf(val.toLowerCase()) != -1) ;

            }
            return  false;
        }
        return super.equals(o);
    }

    public void setIncidentFlag(int incidentFlag) {
        this.incidentFlag = incidentFlag;
    }

    public void setPhotoTaken(int photoTaken) {
        this.photoTaken = photoTaken;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    public void setUploadUrl(String uploadUri) {
        this.uploadUrl = uploadUri;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public void setForceVerify(int forceVerify) {
        this.forceVerify = forceVerify;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    /**
     * The order matters because initial is read from pinyin only after pinyin is set. For example,
     * pinyin "wangwei" gives initial 'w' and a sortKey of "w" followed by the raw name, so sorting
     * by sortKey groups entries by initial first.
     */
    @Override
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        try {
            this.pinyin = PinyinUtils.toPinyin(displayName).toLowerCase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.initial = this.pinyin.charAt(0);
        sortKey = initial + displayName;
    }

    public String getSortKey() {
        return sortKey;
    }

    public boolean isIncident() {
        return this.incidentFlag == 1;
    }

    /**
     * The row position this candidate was last shown at; CandidateListAdapter.getView sets it.
     */
    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }
}
