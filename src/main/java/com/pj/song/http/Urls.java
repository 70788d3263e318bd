/*
 * Fixed endpoint addresses. Most are method paths of one web service, made by adding "/Name" to
 * SERVICE. DOWN_SEVICE, on another port, is the prefix that PDownUtils puts before encoded
 * download paths.
 */
package com.pj.song.http;

public class Urls {
    /**
     * The trailing slash lets SERVICE append "WebService.asmx" with no separator.
     */
    public static final String SERVICE_81 = "http://www.songservice.example:8081/";
    /**
     * The trailing slash lets an encoded file path be appended directly, as getDownUrl does.
     */
    public static final String DOWN_SEVICE = "http://www.songservice.example:8080/";
    public static final String SERVICE = SERVICE_81 + "WebService.asmx";
    /**
     * Each endpoint is SERVICE followed by "/" and the method name, so this one ends in
     * "WebService.asmx/CreateMember".
     */
    public static final String REGEDIT = SERVICE + "/CreateMember";
    public static final String ISEXISTMEMBERID = SERVICE + "/IsExistMemberId";
    public static final String LOGIN = SERVICE + "/Login";
    public static final String CREATEORDER = SERVICE + "/CreateOrder";
    public static final String GETBANNER = SERVICE + "/GetBanner";
    public static final String GETUPDATAALERTLIST = SERVICE
            + "/GetUpdateAlertList";
    public static final String GETSONGLIST = SERVICE + "/GetSongList";
    public static final String GETMESSAGELIST = SERVICE + "/GetMessageList";
    public static final String CONFIRMMESSAGE = SERVICE + "/ConfirmMessage";
    public static final String ISSUEMESSAGE = SERVICE + "/IssueMessage";
    public static final String GETSONG = SERVICE + "/GetSong";
    public static final String UPLOADPIC = SERVICE + "/UploadPic";
    public static final String UPLOADSONG = SERVICE + "/UploadSong";
    public static final String EDITMEMBER = SERVICE + "/EditMember";
    public static final String GETNOTICELIST = SERVICE + "/GetNoticeList";
    public static final String GETRECHARGEITEMLIST = SERVICE
            + "/GetReChargeItemList";
    public static final String GETRECHARGELIST = SERVICE + "/GetReChargeList";
    /**
     * The search and recommendation endpoints point to the method names exactly as written here.
     */
    public static final String SEARCHSONG = SERVICE + "/SearchSongNew_1";
    public static final String SUBMITSEARCHRESULT = SERVICE
            + "/SubmitSerarchResult";
    public static final String GETRECOMMENDSONGLIST = SERVICE
            + "/GetRecommendSongListNew";
}
