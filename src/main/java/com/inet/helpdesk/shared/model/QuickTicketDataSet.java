package com.inet.helpdesk.shared.model;

import com.inet.annotations.JsonData;

import java.util.Date;

/**
 * The DataSet to save and load quick tickets
 */
@JsonData
public class QuickTicketDataSet {

    /**
     * The int IDs default to 0 when never set, so 0 cannot be told apart from an unset value.
     */
    private int quiID;

    private String name;

    private String subject;

    private int resID;

    private int priID;

    private int betID;

    private int itiID;

    private int klaID;

    private String ticketText;

    /**
     * ishtml tells how ticketText is formatted; ishtmlPt does the same for processingText.
     */
    private boolean ishtml;

    private String processingText;

    private boolean ishtmlPt;

    private int aktID;

    private int automailSetting;

    private int processingTime;

    private String bunFeld1;

    private String bunFeld2;

    private String bunFeld3;

    private String bunFeld4;

    /**
     * The identifier is a plain string carried alongside the numeric quiID.
     */
    private String identifier;

    /**
     * deadline and targetTime are the only object-typed scheduling values, so unlike the int
     * fields they can be null when unset.
     */
    private Date deadline;

    private Integer targetTime;

    /**
     * @return quiID
     */
    public int getQuiID() {
        return quiID;
    }

    /**
     * @param quiID the quiID to set
     */
    public void setQuiID(int quiID) {
        this.quiID = quiID;
    }

    /**
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * @param subject the subject to set
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * @return resID
     */
    public int getResID() {
        return resID;
    }

    /**
     * @param resID the resID to set
     */
    public void setResID(int resID) {
        this.resID = resID;
    }

    /**
     * @return priID
     */
    public int getPriID() {
        return priID;
    }

    /**
     * @param priID the priID to set
     */
    public void setPriID(int priID) {
        this.priID = priID;
    }

    /**
     * @return betID
     */
    public int getBetID() {
        return betID;
    }

    /**
     * @param betID the betID to set
     */
    public void setBetID(int betID) {
        this.betID = betID;
    }

    /**
     * @return itiID
     */
    public int getItiID() {
        return itiID;
    }

    /**
     * @param itiID the itiID to set
     */
    public void setItiID(int itiID) {
        this.itiID = itiID;
    }

    /**
     * @return klaID
     */
    public int getKlaID() {
        return klaID;
    }

    /**
     * @param klaID the klaID to set
     */
    public void setKlaID(int klaID) {
        this.klaID = klaID;
    }

    /**
     * @return ticketText
     */
    public String getTicketText() {
        return ticketText;
    }

    /**
     * @param ticketText the ticketText to set
     */
    public void setTicketText(String ticketText) {
        this.ticketText = ticketText;
    }

    /**
     * @return ishtml
     */
    public boolean isIshtml() {
        return ishtml;
    }

    /**
     * @param ishtml the ishtml to set
     */
    public void setIshtml(boolean ishtml) {
        this.ishtml = ishtml;
    }

    /**
     * @return processingText
     */
    public String getProcessingText() {
        return processingText;
    }

    /**
     * @param processingText the processingText to set
     */
    public void setProcessingText(String processingText) {
        this.processingText = processingText;
    }

    /**
     * @return ishtmlPt
     */
    public boolean isIshtmlPt() {
        return ishtmlPt;
    }

    /**
     * @param ishtmlPt the ishtmlPt to set
     */
    public void setIshtmlPt(boolean ishtmlPt) {
        this.ishtmlPt = ishtmlPt;
    }

    /**
     * @return aktID
     */
    public int getAktID() {
        return aktID;
    }

    /**
     * @param aktID the aktID to set
     */
    public void setAktID(int aktID) {
        this.aktID = aktID;
    }

    /**
     * @return automailSetting
     */
    public int getAutomailSetting() {
        return automailSetting;
    }

    /**
     * @param automailSetting the automailSetting to set
     */
    public void setAutomailSetting(int automailSetting) {
        this.automailSetting = automailSetting;
    }

    /**
     * @return processingTime
     */
    public int getProcessingTime() {
        return processingTime;
    }

    /**
     * @param processingTime the processingTime to set
     */
    public void setProcessingTime(int processingTime) {
        this.processingTime = processingTime;
    }

    /**
     * @return bunFeld1
     */
    public String getBunFeld1() {
        return bunFeld1;
    }

    /**
     * @param bunFeld1 the bunFeld1 to set
     */
    public void setBunFeld1(String bunFeld1) {
        this.bunFeld1 = bunFeld1;
    }

    /**
     * @return bunFeld2
     */
    public String getBunFeld2() {
        return bunFeld2;
    }

    /**
     * @param bunFeld2 the bunFeld2 to set
     */
    public void setBunFeld2(String bunFeld2) {
        this.bunFeld2 = bunFeld2;
    }

    /**
     * @return bunFeld3
     */
    public String getBunFeld3() {
        return bunFeld3;
    }

    /**
     * @param bunFeld3 the bunFeld3 to set
     */
    public void setBunFeld3(String bunFeld3) {
        this.bunFeld3 = bunFeld3;
    }

    /**
     * @return bunFeld4
     */
    public String getBunFeld4() {
        return bunFeld4;
    }

    /**
     * @param bunFeld4 the bunFeld4 to set
     */
    public void setBunFeld4(String bunFeld4) {
        this.bunFeld4 = bunFeld4;
    }

    /**
     * @return dynamic identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * @param identifier - the dynamic identifier
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * @param deadline the deadline
     */
    public void setDeadline(Date deadline) {
        this.deadline = deadline;
    }

    /**
     * @return deadline
     */
    public Date getDeadline() {
        return this.deadline;
    }

    /**
     * @param targetTime the targetTime
     */
    public void setTargetTime(Integer targetTime) {
        this.targetTime = targetTime;
    }

    /**
     * @return targetTime
     */
    public Integer getTargetTime() {
        return this.targetTime;
    }
}
