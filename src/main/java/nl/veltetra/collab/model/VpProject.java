/*
 * JPA entity for one row of the vp_project table, keyed by project name. It holds a drive id and a
 * drive item id, with plain accessors and a toString of all three fields.
 */
package nl.veltetra.collab.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vp_project")

public class VpProject {
	/**
	 * Project name is the primary key, so each project maps to a single drive and drive item pair.
	 */
	@Id
    @Column(name="proj_name")
   	private String projName;
	
    @Column(name="drive_id")
    private String driveId;		
	
	@Column(name="driveitem_id")
    private String driveItemid;
	
	public String getProjName() {
		  return projName;
	}
	public void setProjName(String pProjName) {
		 projName = pProjName;
	}
		
	public String getDriveId() {
		return driveId;
     }
	public void setDriveId(String pDriveId) {
		driveId = pDriveId;
	 }
	public String getDriveItemid() {
		return driveItemid;
	}
	public void setDriveItemid(String pDriveItemid) {
		    driveItemid = pDriveItemid;
	}
	
	public String toString(){
	   StringBuilder lBuilder =  new StringBuilder();
	   lBuilder.append("VpProject [projName=").append(projName);	    
	   lBuilder.append(", driveId=").append(driveId);
	   lBuilder.append(", driveItemid=").append(driveItemid);
	   lBuilder.append("]");
	   return lBuilder.toString();
	}
}
