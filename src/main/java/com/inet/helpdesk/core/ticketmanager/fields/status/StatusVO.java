package com.inet.helpdesk.core.ticketmanager.fields.status;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.Objects;

/**
 * 
 * VO for the ticket status
 * 
 */
@JsonData
public class StatusVO extends FieldVO implements Deletable {

	private String StatusBezeichnung;

	private String StaImage;

	private boolean geloescht;

	private boolean intern;

	@SuppressWarnings("unused") // for json
	private StatusVO() {
		// json constructor
	}

	/**
	 * @param id the id
	 * @param name the displayed name
	 * @param imageName the image name
	 * @param deleted true if the status should marked as deleted
	 * @param internal true if the status should marked as internal
	 */
	public StatusVO( int id, String name, String imageName, boolean deleted, boolean internal ) {
		super( id );
		StatusBezeichnung = name;
		StaImage = imageName;
		geloescht = deleted;
		intern = internal;
	}

	@Override
	public String getDisplayValue() {
		return StatusBezeichnung;
	}

	@Override
	public boolean isDeleted() {
		return geloescht;
	}

	/**
	 * @return true if this status is marked as internal
	 */
	public boolean isInternal() {
		return intern;
	}

	/**
	 * @return the image name
	 */
	public String getImageName() {
		return StaImage;
	}

	/**
	 * Sets the image name
	 * 
	 * @param StaImage the image name
	 */
	public void setImageName( String StaImage ) {
		this.StaImage = StaImage;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each field folds into the running value as result = 31 * result + field, so swapping the
		// image and the name changes the hash.
		result = prime * result + ( ( StaImage == null) ? 0 : StaImage.hashCode() );
		result = prime * result + ( ( StatusBezeichnung == null) ? 0 : StatusBezeichnung.hashCode() );
		// A boolean contributes 1231 for true and 1237 for false, the same values Boolean.hashCode
		// uses.
		result = prime * result + ( geloescht ? 1231 : 1237 );
		result = prime * result + ( intern ? 1231 : 1237 );
		return result;
	}

	@Override
	public boolean equals( Object obj ) {
		// Also rejects null, since instanceof is false for null.
		if( !( obj instanceof StatusVO ) ) {
			return false;
		}
		StatusVO other = (StatusVO)obj;
		// Compares id, flags, name and image, the same fields the hash uses, so equal objects keep
		// equal hashes.
		return getId() == other.getId()
			&& geloescht == other.geloescht
			&& intern == other.intern
			&& Objects.equals( StatusBezeichnung, other.StatusBezeichnung )
			&& Objects.equals( StaImage, other.StaImage );
	}
}
