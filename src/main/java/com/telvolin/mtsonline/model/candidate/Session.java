/*
 * Adds to the base session a process-wide current instance for the candidate side, along with the
 * candidate list, per-session counters and incident maps that callers fill from the server.
 * createCurrent swaps in a fresh empty instance. reset calls the base class's static reset and
 * then drops this instance, so getCurrent returns null until one is set or created again.
 */
package com.telvolin.mtsonline.model.candidate;

import java.util.List;
import java.util.Map;

public class Session extends com.telvolin.mtsonline.model.Session {

    /**
     * This is static and shared across the process. It is null before setCurrent or createCurrent
     * runs, and again after reset.
     */
    private static Session current;

    public static void setCurrent(Session current) {
        Session.current = current;
    }

    public static Session getCurrent() {
        return current;
    }

    /**
     * Hides the parent's static reset, so the admin session is dropped as well.
     */
    public static void reset() {
        com.telvolin.mtsonline.model.Session.reset();
        current = null;
    }

    /**
     * Discards any previous current session. The new one has a null candidate list, null maps and
     * zero counters until its setters run.
     */
    public static Session createCurrent(){
        Session.current = new Session();
        return current;
    }

    private List<Candidate> candidates;

    public List<Candidate> getCandidates() {
        return candidates;
    }

    public void setCandidates(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    /**
     * The server's photoRequired for the session, an int (0 = no photos asked for). It is not
     * Candidate's isPhotoTaken, which says whether one candidate's photo exists.
     */
    private int photoRequired;
    /**
     * Each counter stays 0 until its setter runs. The accessors use longer names, so
     * candidateTotal is read through getCandidateTotalNumber and joinNumber through
     * getCandidateJoinNumber.
     */
    private int candidateTotal;
    private int joinNumber;
    private int submitNumber;
    private int photoNumber;
    private int incidentNumber;
    /**
     * Both maps are stored through raw-Map setters, so the String-to-String element types are not
     * checked when a map is stored.
     */
    private Map<String,String> incidents;
    private Map<String,String> incidentsCn;

    public void setPhotoRequired(int photoRequired) {
        this.photoRequired = photoRequired;
    }

    public int getPhotoRequired(){
        return this.photoRequired;
    }

    public int getCandidateTotalNumber() {
        return candidateTotal;
    }

    public void setCandidateTotalNumber(int candidateTotal) {
        this.candidateTotal = candidateTotal;
    }

    public int getCandidateJoinNumber() {
        return joinNumber;
    }

    public void setCandidateJoinNumber(int joinNumber) {
        this.joinNumber = joinNumber;
    }

    public int getCandidateSubmitNumber() {
        return submitNumber;
    }

    public void setCandidateSubmitNumber(int submitNumber) {
        this.submitNumber = submitNumber;
    }

    public int getCandidatePhotoNumber() {
        return photoNumber;
    }

    public void setCandidatePhotoNumber(int photoNumber) {
        this.photoNumber = photoNumber;
    }

    public int getCandidateIncidentNumber() {
        return incidentNumber;
    }

    public void setCandidateIncidentNumber(int incidentNumber) {
        this.incidentNumber = incidentNumber;
    }

    public void setIncidents(Map incidents){
        this.incidents = incidents;
    }

    public Map getIncidents(){
        return this.incidents;
    }

    public void setIncidentsCn(Map incidentscn){
        this.incidentsCn = incidentscn;
    }

    public Map getIncidentsCn(){
        return this.incidentsCn;
    }

}
