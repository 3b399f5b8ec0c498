/*
 * Serializable holder for one family member; its fields are public and most start null.
 */
package tw.org.fennefen.phonereg.paymentActive.data;

import java.io.Serializable;

/**
 * One saved family member, kept in "myFamilyFile"/"myFamily" as a HashMap keyed by idNumber.
 */
public class FamilyMember implements Serializable {
	public String name ;
	public String idNumber ;
	public String displayId ;
	public String birthday ;// yyyyMMdd
	/**
	 * The bank fields start empty rather than null, and authResult starts as "N", so a new member
	 * reads as not authenticated until it is set.
	 */
	public String bankNo = "";
	public String bankName = "";
	public String bankAccount ;
	public String photo ;// Base64 PNG
	public String authCode ;
	public String authResult = "N";
	public String memo ;
	public String status ;
	public String sortKey ;// creation time, yyyyMMddHHmmss
	public String updateTime ;// last save time, yyyyMMddHHmmss
}
