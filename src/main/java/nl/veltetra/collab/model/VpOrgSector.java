/*
 * JPA entity for one row of the vp_sector table, keyed by org name. It ties an organization to a
 * sector name, a layout prefix, a drive id and a drive item id. It has only getters, setters and a
 * toString that lists every field.
 */
package nl.veltetra.collab.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "vp_sector")


public class VpOrgSector {

		/**
		 * Org name is the primary key, so the table holds at most one sector row per organization.
		 */
		@Id
	    @Column(name="org_name")
	   	private String orgName;
		
		@Column(name="sector_name")
	    private String sectorName;
		
		/**
		 * The Java field is named sectorCode but maps to the sector_layout_prefix column, so
		 * queries on the column must use that name.
		 */
		@Column(name="sector_layout_prefix")
	    private String sectorCode;
		
		@Column(name="drive_id")
	    private String driveId;		
		
		@Column(name="driveitem_id")
	    private String driveItemid;
		
		public String getOrgName()
		{ 
			return orgName;
		 }
		public void setOrgName(String pOrgName) {
		    orgName = pOrgName;
		}
		public String getSectorName() {
			 return sectorName;
		}
		public void setSectorName(String pSectorName) {
			    sectorName = pSectorName;
		 }
		public String getSectorCode() {
			return sectorCode;
		}
		public void setSectorCode(String pSectorCode) {
			    sectorCode = pSectorCode;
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
			   lBuilder.append("VpOrgSector [orgName=").append(orgName);		    
			   lBuilder.append(", sectorName=").append(sectorName);
			   lBuilder.append(", sectorCode=").append(sectorCode);
			   lBuilder.append(", driveId=").append(driveId);
			   lBuilder.append(", driveItemid=").append(driveItemid);
			   lBuilder.append("]");
			   return lBuilder.toString();
		}
	
}
