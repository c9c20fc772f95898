/*
 * Adapts a help-desk User to the UserReadOnly interface by mapping each Field constant to a getter
 * on the wrapped object. Every typed accessor goes through the generic getValue, which calls the
 * private switch-based lookup and casts its untyped result without checking. The display name is
 * computed on each request from first and last name, falling back to the user name. Fields not
 * mapped in the switch yield null instead of an error.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.UserReadOnly;

import javax.annotation.Nonnull;

import srv.controller.ticket.attributes.User;

/**
 * An adapter for {@link User} which provides data according to the {@link Field} enumeration.
 *
 */
public class UserModelAdapter implements UserReadOnly {


    /**
     * Wrapped source of all values; it is read again on every lookup, so changes to the User show
     * up in later calls.
     */
    private final User hdUser;

    /**
     * constructor.
     *
     * @param hdUser hd user
     */
    public UserModelAdapter( User hdUser ) {
        // Rejecting null here lets every switch case dereference hdUser without its own check.
        if( hdUser == null ) {
            throw new IllegalArgumentException( "hdUser must not be null" );
        }

        this.hdUser = hdUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getUserName() {
        Object value = getValue( Field.USERDATA_USERNAME, String.class );
        if( value != null ) {
            return value.toString();
        }
        // When the user name is null this throws, and getDisplayName can throw it too, because
        // createDisplayName falls back to getUserName.
        throw new NullPointerException( "UserName is null" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getDisplayName() {
        Object value = getValue( Field.USERDATA_DISPLAYNAME, String.class );
        if( value != null ) {
            return value.toString();
        }
        throw new NullPointerException( "DisplayName is null" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getUserID() {
        Object value = getValue( Field.USERDATA_USERID, Integer.class );
        if( value != null ) {
            // The value comes from getUsrID(); if that returns null, the exception below is
            // thrown.
            return ( (Integer)value ).intValue();
        }
        throw new NullPointerException( "UserID is null" );
    }

    @Override
    public <T> T getValue( Field field, Class<T> dataClass ) {
        // dataClass is never checked, so a wrong type fails only at the caller's assignment. For
        // example, USERDATA_EMAIL returns a String[], and requesting it as String.class throws
        // ClassCastException there.
        return (T)getValue( field );
    }

    private Object getValue( Field field )
    {
        switch( field ) {
            case USERDATA_USERID:
                return hdUser.getUsrID();

            case USERDATA_USERNAME:
                return hdUser.getUsername();

            case USERDATA_FIRSTNAME:
                return hdUser.getVorname();

            case USERDATA_LASTNAME:
                return hdUser.getNachname();

            case USERDATA_COMPUTERNAME:
                return hdUser.getComputername();

            case USERDATA_LANGUAGE:
                return hdUser.getSprache();

            case USERDATA_DISPLAYNAME:
                return createDisplayName();

            case USERDATA_EMAIL:
                // An empty array becomes null, so callers see a single "no e-mail" value.
                String[] allEmailAddresses = hdUser.getAllEmailAddresses();
                if( allEmailAddresses != null && allEmailAddresses.length > 0 ) {
                    return allEmailAddresses;
                }
                return null;

            case USERDATA_LOCATION:
                // Location and group each have two fields: one returns the id and the other the
                // display value, and both are null when nothing is assigned.
                LocationVO location = hdUser.getLocation();
                if( location != null ) {
                    return location.getId();
                }
                return null;

            case USERDATA_LOCATION_DISPLAYNAME:
                location = hdUser.getLocation();
                if( location != null ) {
                    return location.getDisplayValue();
                }
                return null;

            case USERDATA_GROUP:
                UserGroupVO userGroup = hdUser.getBenutzergruppe();
                if( userGroup != null ) {
                    return userGroup.getId();
                }
                return null;

            case USERDATA_GROUP_DISPLAYNAME:
                userGroup = hdUser.getBenutzergruppe();
                if( userGroup != null ) {
                    return userGroup.getDisplayValue();
                }
                return null;

            // Any field not listed above, including ones added to Field later, resolves to null.
            default:
                return null;
        }
    }

    /**
     * Create the display name from First and Last name. If only the last name is set, it is returned; otherwise the
     * UserName is returned. If the UserName is null a NullPointerException is raised.
     *
     * @return The combination of "First Name" and "Last Name", or the "Last Name", or the "UserName".
     */
    private String createDisplayName() {
        String firstName = getValue( Field.USERDATA_FIRSTNAME, String.class );
        String lastName = getValue( Field.USERDATA_LASTNAME, String.class );
        // The first test checks raw length but the second trims. So "Ann" with "  " gives "Ann
        // ", while "Ann" with "" skips both tests and falls through to the user name.
        if( firstName != null && lastName != null && firstName.length() > 0 && lastName.length() > 0 ) {
            return firstName + " " + lastName;
        }
        if( lastName != null && lastName.trim().length() > 0 ) {
            return lastName;
        }
        // The user name is the last fallback, so a user with no usable last name and a null user
        // name causes a NullPointerException.
        return getUserName();
    }
}
