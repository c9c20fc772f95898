package com.inet.helpdesk.core.ticketmanager.fields.action;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.Deletable;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.shared.model.Actions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An action that can be performed on a ticket, with its status hint, billing settings and visibility flags.
 */
@JsonData
public class ActionVO extends FieldVO implements Deletable {
    /**
     * The field names follow the database column names and the JSON mapping, so renaming them
     * breaks loading.
     */
    private String AktBezeichnung;
    private int Status;
    private boolean intern;
    private int PauschAdd;
    private int PauschSelekt;
    private double AktPauschale;
    private boolean geloescht;
    private int spezial;
    private boolean UserInVis;

    @SuppressWarnings("unused") // needed for deserialization
    private ActionVO() {
    }

    /**
     * @param id the id of the action
     * @param name the name of the action
     * @param status id of the status this action hints at
     * @param intern flag that indicates whether this action is internal
     * @param billingType the billing type
     * @param lumpSumType the lump sum type
     * @param flatCharge money amount bound to this action
     * @param deleted whether the action is deleted
     * @param special special id
     * @param invisibleToUser if true the action is visible for supporters only
     */
    public ActionVO(int id,
                    String name,
                    int status,
                    boolean intern,
                    int billingType,
                    int lumpSumType,
                    double flatCharge,
                    boolean deleted,
                    int special,
                    boolean invisibleToUser) {
        super(id);
        this.AktBezeichnung = name;
        this.Status = status;
        this.intern = intern;
        this.PauschAdd = billingType;
        this.PauschSelekt = lumpSumType;
        this.AktPauschale = flatCharge;
        this.geloescht = deleted;
        this.spezial = special;
        this.UserInVis = invisibleToUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue() {
        return AktBezeichnung;
    }

    /**
     * @return an id to hint about the status which is represented by this action.
     */
    public int getStatusID() {
        return Status;
    }

    /**
     * Determines if/how time for action is counted into billing
     */
    public int getBillingType() {
        return PauschAdd;
    }

    /**
     * Used to quantify or add some details for flat charge
     */
    public int getLumpSumType() {
        return PauschSelekt;
    }

    /**
     * @return the money amount bound to this action
     */
    public double getFixedCharge() {
        return AktPauschale;
    }

    /**
     * @return the special id of this action
     */
    public int getSpecial() {
        return spezial;
    }

    /**
     * @return the id of this action as a string, for places where a string identification is needed
     */
    public String getUniqueID() {
        return String.valueOf(getId());
    }

    /**
     * @return true if this action is internal
     */
    public boolean isInternal() {
        return intern;
    }

    @Override
    public boolean isDeleted() {
        return geloescht;
    }

    /**
     * @return true if the action is visible for supporters only
     */
    public boolean isHidden() {
        return UserInVis;
    }

    /**
     * @return true if this action is one of the system step actions ({@link Actions#SYSTEMSTEPS})
     */
    @Deprecated
    public boolean isActionForSystemStep() {
        // This lookup set is static and built once from Actions.SYSTEMSTEPS.
        return SYSTEMSTEPS_IDS.contains(getId());
    }

    private static final HashSet<Integer> SYSTEMSTEPS_IDS = new HashSet<>(
            Arrays.stream(Actions.SYSTEMSTEPS).boxed().collect(Collectors.toList()));

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ActionVO)) {
            return false;
        }
        ActionVO other = (ActionVO)obj;
        // The flat charge AktPauschale is left out here, although hashCode uses it; two actions
        // that differ only in the charge count as equal but may hash differently.
        return getId() == other.getId() && Status == other.Status && PauschAdd == other.PauschAdd
                && PauschSelekt == other.PauschSelekt && spezial == other.spezial && intern == other.intern
                && geloescht == other.geloescht && UserInVis == other.UserInVis
                && Objects.equals(AktBezeichnung, other.AktBezeichnung);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((AktBezeichnung == null) ? 0 : AktBezeichnung.hashCode());
        long temp;
        temp = Double.doubleToLongBits(AktPauschale);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + PauschAdd;
        result = prime * result + PauschSelekt;
        result = prime * result + Status;
        // 1231 and 1237 are the same values Boolean.hashCode uses for true and false.
        result = prime * result + (UserInVis ? 1231 : 1237);
        result = prime * result + (geloescht ? 1231 : 1237);
        result = prime * result + (intern ? 1231 : 1237);
        result = prime * result + spezial;
        return result;
    }

    /**
     * Creates a copy of this action with a changed status id.
     */
    public ActionVO copyActionWithChangedStatus(int newStatusID) {
        // Every other field is copied unchanged, including the id, so the copy equals the original
        // except for its status.
        return new ActionVO(getId(), getDisplayValue(), newStatusID, isInternal(), getBillingType(), getLumpSumType(),
                getFixedCharge(), isDeleted(), getSpecial(), isHidden());
    }

}
