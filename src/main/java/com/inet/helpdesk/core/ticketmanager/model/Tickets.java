package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAppointment;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionBundleImage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCategoryId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionClassificationId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom1;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom2;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom3;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom4;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom5;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom6;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom7;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionDeadline;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionEscalation;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionIdentifier;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionInquiryDate;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionItilId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionItilLinkCount;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChanged;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChangedById;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastEditorId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionOwnerId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionPriorityId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResourceId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResubmission;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionStatusId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionSubject;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionSumTime;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTargetTime;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerComputerName;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCostCentre;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCustom1;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCustom2;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCustom3;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCustom4;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCustom5;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerCustom6;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerDepartment;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerFirstName;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerGroupId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLanguage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLastName;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLocationId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLocationInfo;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerRoom;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerTelephone;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionWorkflowImage;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeAutoEscalated;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeBundleId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeClosedDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDispatchingReaStepId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEmailEingang;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeIdDummy;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeInitialReaStepId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeInquiryDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeItilCount;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastChanged;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastChangedByGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastEditorGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeStatusId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeSumTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeWorkflowId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeWorkflowStartDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldAnnotation;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCategoryId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldClassificationId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldDeadline;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldIdentifier;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldItilId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldOwnerGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldPriorityId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldResourceGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldSubject;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldTargetTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldTerminVereinbarung;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldWiedervorlageDate;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.ServerPluginManager;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class for some static Methods/Fields to get All existing Fields etc.
 */
@InternalApi
public class Tickets {
	/** Access the ticket String Resources */
	public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.core.ticketmanager.i18n.LanguageResources", Tickets.class);

	/** the ticket Id as a url parameter */
	public static final String KEY_TICKET_ID = "ticketid";
	/** The ticket Id attribute */
	public static final TicketAttributeIdDummy ATTRIBUTE_TICKET_ID = new TicketAttributeIdDummy();
	/** the initialReaStepId */
	public static final TicketAttributeInitialReaStepId ATTRIBUTE_INITIAL_REA_STEP_ID = new TicketAttributeInitialReaStepId();
	/** the dispatchingReaStepId */
	public static final TicketAttributeDispatchingReaStepId ATTRIBUTE_DISPATCHING_REA_STEP_ID = new TicketAttributeDispatchingReaStepId();
	/** the statusId */
	public static final TicketAttributeStatusId ATTRIBUTE_STATUS_ID = new TicketAttributeStatusId();
	/** the inquiryDate */
	public static final TicketAttributeInquiryDate ATTRIBUTE_INQUIRY_DATE = new TicketAttributeInquiryDate();
	/** The default value of the TicketIDString */
	public static final String DEFAULT_TICKET_ID_STRING = "TicketID";
	/** The last Editor Guid */
	public static final TicketAttributeLastEditorGuid ATTRIBUTE_LAST_EDITOR_GUID = new TicketAttributeLastEditorGuid();
	/** The last change date */
	public static final TicketAttributeLastChanged ATTRIBUTE_LAST_CHANGED = new TicketAttributeLastChanged();
	/** The email date of the ticket */
	public static final TicketAttributeEmailEingang ATTRIBUTE_EMAIL_EINGANG = new TicketAttributeEmailEingang();
	/** The sum of all time entries */
	public static final TicketAttributeSumTime ATTRIBUTE_SUM_TIME = new TicketAttributeSumTime();
	/** The Bundle Id */
	public static final TicketAttributeBundleId ATTRIBUTE_BUNDLE_ID = new TicketAttributeBundleId();
	/** The Workflow Id */
	public static final TicketAttributeWorkflowId ATTRIBUTE_WORKFLOW_ID = new TicketAttributeWorkflowId();
	/** The Workflow Start Date */
	public static final TicketAttributeWorkflowStartDate ATTRIBUTE_WORKFLOW_START_DATE = new TicketAttributeWorkflowStartDate();
	/** The Attachments Flag */
	public static final TicketAttributeHasAttachments ATTRIBUTE_ATTACHMENTS = new TicketAttributeHasAttachments();
	/** Flag that tells the server that we executed automatic escalations on this ticket. */
	public static final TicketAttributeAutoEscalated ATTRIBUTE_AUTOESCALATED = new TicketAttributeAutoEscalated();
	/** The user that did the last document edit on this ticket. */
	public static final TicketAttributeLastChangedByGuid ATTRIBUTE_LAST_CHANGED_BY_GUID = new TicketAttributeLastChangedByGuid();
	/** The date when the ticket was closed. */
	public static final TicketAttributeClosedDate ATTRIBUTE_CLOSE_DATE = new TicketAttributeClosedDate();
	/** Escalation light color of the ticket */
	public static final TicketAttributeEscalationLight ATTRIBUTE_ESCALATION_LIGHT = new TicketAttributeEscalationLight();
	/** Escalation time of the ticket */
	public static final TicketAttributeEscalationTime ATTRIBUTE_ESCALATION_TIME = new TicketAttributeEscalationTime();
	/** count of itil links of the ticket */
	public static final TicketAttributeItilCount ATTRIBUTE_ITIL_COUNT = new TicketAttributeItilCount();
	/** The Deadline */
	public static final TicketFieldDeadline FIELD_DEADLINE = new TicketFieldDeadline();
	/** The Resource/Rep */
	public static final TicketFieldResourceGuid FIELD_RESOURCE_GUID = new TicketFieldResourceGuid();
	/** The TargetTime */
	public static final TicketFieldTargetTime FIELD_TARGET_TIME = new TicketFieldTargetTime();
	/** The ITILId */
	public static final TicketFieldItilId FIELD_ITIL_ID = new TicketFieldItilId();
	/** The ClassificationId */
	public static final TicketFieldClassificationId FIELD_CLASSIFICATION_ID = new TicketFieldClassificationId();
	/** The PriorityId */
	public static final TicketFieldPriorityId FIELD_PRIORITY_ID = new TicketFieldPriorityId();
	/** The Subject */
	public static final TicketFieldSubject FIELD_SUBJECT = new TicketFieldSubject();
	/** The Annotation */
	public static final TicketFieldAnnotation FIELD_ANNOTATION = new TicketFieldAnnotation();
	/** The Identifier */
	public static final TicketFieldIdentifier FIELD_IDENTIFIER = new TicketFieldIdentifier();
	/** The CategoryId */
	public static final TicketFieldCategoryId FIELD_CATEGORY_ID = new TicketFieldCategoryId();
	/** The Owner/User */
	public static final TicketFieldOwnerGuid FIELD_OWNER_GUID = new TicketFieldOwnerGuid();
	/** The Resubmission date */
	public static final TicketFieldWiedervorlageDate FIELD_WIEDERVORLAGEDATE = new TicketFieldWiedervorlageDate();
	/** The Appointment date */
	public static final TicketFieldTerminVereinbarung FIELD_TERMINVEREINBARUNG = new TicketFieldTerminVereinbarung();
	/** The First Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_1 = TicketFieldCustomField.createFirst();
	/** The Second Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_2 = TicketFieldCustomField.createSecond();
	/** The Third Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_3 = TicketFieldCustomField.createThird();
	/** The Fourth Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_4 = TicketFieldCustomField.createFourth();
	/** The Fifth Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_5 = TicketFieldCustomField.createFifth();
	/** The Sixth Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_6 = TicketFieldCustomField.createSixth();
	/** The Seventh Custom Field */
	public static final TicketFieldCustomField FIELD_CUSTOM_7 = TicketFieldCustomField.createSeventh();

	/** the Ticket details as a url parameter */
	public static final String KEY_TICKETDETAILS = "ticketdetails";
	/** the reastep details as a url parameter */
	public static final String KEY_READETAILS = "reastepdetails";

	private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST = new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST);
	private static final ConfigValue<String> TICKET_ID_PREFIX = new ConfigValue<>(HDConfigKeys.TICKET_ID_PREFIX);
	private static final ConfigValue<String> TICKET_ID_SUFFIX = new ConfigValue<>(HDConfigKeys.TICKET_ID_SUFFIX);
	private static final ConfigValue<String> TICKET_ID_UID = new ConfigValue<>(HDConfigKeys.TICKET_ID_SERVER_UID);

	private static final ConfigValue<List<String>> CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS = new ConfigValue<>(HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS);

	/**
	 * Returns a list of attributes that should automatically be included for all
	 * tickets.
	 * 
	 * @return a list of those attributes
	 */
	@Nonnull
	public static List<TicketAttribute<?>> getAttributesForRegistration() {
		// A new mutable list is built on every call, so callers may modify it without affecting
		// other callers.
		List<TicketAttribute<?>> attributes = new ArrayList<>();
		attributes.add(ATTRIBUTE_STATUS_ID);
		attributes.add(ATTRIBUTE_INITIAL_REA_STEP_ID);
		attributes.add(ATTRIBUTE_DISPATCHING_REA_STEP_ID);
		attributes.add(ATTRIBUTE_INQUIRY_DATE);
		attributes.add(ATTRIBUTE_LAST_EDITOR_GUID);
		attributes.add(ATTRIBUTE_LAST_CHANGED);
		attributes.add(ATTRIBUTE_EMAIL_EINGANG);
		attributes.add(ATTRIBUTE_SUM_TIME);
		attributes.add(ATTRIBUTE_BUNDLE_ID);
		attributes.add(ATTRIBUTE_WORKFLOW_ID);
		attributes.add(ATTRIBUTE_WORKFLOW_START_DATE);
		attributes.add(ATTRIBUTE_ATTACHMENTS);
		attributes.add(ATTRIBUTE_LAST_CHANGED_BY_GUID);
		attributes.add(ATTRIBUTE_AUTOESCALATED);
		attributes.add(ATTRIBUTE_CLOSE_DATE);
		attributes.add(ATTRIBUTE_ESCALATION_LIGHT);
		attributes.add(ATTRIBUTE_ESCALATION_TIME);
		attributes.add(ATTRIBUTE_ITIL_COUNT);
		return attributes;
	}

	/**
	 * Returns a list of fields that should automatically be included for all
	 * tickets.
	 * 
	 * @return a list of those fields
	 */
	@Nonnull
	public static List<TicketField<?>> getFieldsForRegistration() {
		// Registration uses exactly the field set stored in the ticket and bundle lists; changing
		// that method changes registration too.
		return getFieldsWithValuesInTblAufOrTblBun();
	}

	/**
	 * Returns a unique list of fields from both ticket list view (the ones in
	 * tblAuf values) and bundlelist (the ones in tblBun values) that should
	 * automatically be included for all tickets.
	 * 
	 * @return a list of those fields
	 */
	@Nonnull
	public static List<TicketField<?>> getFieldsWithValuesInTblAufOrTblBun() {
		// FIELD_ANNOTATION is added last, after the custom fields. A new list is returned on every
		// call.
		List<TicketField<?>> fields = new ArrayList<>();
		fields.add(FIELD_DEADLINE);
		fields.add(FIELD_RESOURCE_GUID);
		fields.add(FIELD_TARGET_TIME);
		fields.add(FIELD_ITIL_ID);
		fields.add(FIELD_CLASSIFICATION_ID);
		fields.add(FIELD_PRIORITY_ID);
		fields.add(FIELD_SUBJECT);
		fields.add(FIELD_IDENTIFIER);
		fields.add(FIELD_CATEGORY_ID);
		fields.add(FIELD_OWNER_GUID);
		fields.add(FIELD_WIEDERVORLAGEDATE);
		fields.add(FIELD_TERMINVEREINBARUNG);
		fields.add(FIELD_CUSTOM_1);
		fields.add(FIELD_CUSTOM_2);
		fields.add(FIELD_CUSTOM_3);
		fields.add(FIELD_CUSTOM_4);
		fields.add(FIELD_CUSTOM_5);
		fields.add(FIELD_CUSTOM_6);
		fields.add(FIELD_CUSTOM_7);
		fields.add(FIELD_ANNOTATION);
		return fields;
	}

	/**
	 * Returns a list of field definitions that should automatically be included for
	 * client proto.
	 * 
	 * @return a list of those fields
	 */
	@Nonnull
	public static List<TicketFieldDefinition> getFieldDefinitionsForRegistration() {
		// New definition instances are created on every call, so repeated calls do not share
		// objects.
		List<TicketFieldDefinition> fieldDefinitions = new ArrayList<>();
		fieldDefinitions.add(new TicketFieldDefinitionTicketId());
		fieldDefinitions.add(new TicketFieldDefinitionStatusId());
		fieldDefinitions.add(new TicketFieldDefinitionInquiryDate());
		fieldDefinitions.add(new TicketFieldDefinitionLastChanged());
		fieldDefinitions.add(new TicketFieldDefinitionSumTime());
		fieldDefinitions.add(new TicketFieldDefinitionCategoryId());
		fieldDefinitions.add(new TicketFieldDefinitionClassificationId());
		fieldDefinitions.add(new TicketFieldDefinitionCustom1());
		fieldDefinitions.add(new TicketFieldDefinitionCustom2());
		fieldDefinitions.add(new TicketFieldDefinitionCustom3());
		fieldDefinitions.add(new TicketFieldDefinitionCustom4());
		fieldDefinitions.add(new TicketFieldDefinitionCustom5());
		fieldDefinitions.add(new TicketFieldDefinitionCustom6());
		fieldDefinitions.add(new TicketFieldDefinitionCustom7());
		fieldDefinitions.add(new TicketFieldDefinitionDeadline());
		fieldDefinitions.add(new TicketFieldDefinitionEscalation());
		fieldDefinitions.add(new TicketFieldDefinitionIdentifier());
		fieldDefinitions.add(new TicketFieldDefinitionItilId());
		fieldDefinitions.add(new TicketFieldDefinitionOwnerId());
		fieldDefinitions.add(new TicketFieldDefinitionLastEditorId());
		fieldDefinitions.add(new TicketFieldDefinitionLastChangedById());
		fieldDefinitions.add(new TicketFieldDefinitionPriorityId());
		fieldDefinitions.add(new TicketFieldDefinitionResourceId());
		fieldDefinitions.add(new TicketFieldDefinitionSubject());
		fieldDefinitions.add(new TicketFieldDefinitionTargetTime());
		fieldDefinitions.add(new TicketFieldDefinitionResubmission());
		fieldDefinitions.add(new TicketFieldDefinitionAppointment());
		fieldDefinitions.add(new TicketFieldDefinitionBundleImage());
		fieldDefinitions.add(new TicketFieldDefinitionWorkflowImage());
		fieldDefinitions.add(new TicketFieldDefinitionItilLinkCount());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerLastName());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerFirstName());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerGroupId());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerTelephone());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerLocationId());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerDepartment());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCostCentre());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerRoom());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerLanguage());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCustom1());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCustom2());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCustom3());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCustom4());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCustom5());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerCustom6());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerComputerName());
		fieldDefinitions.add(new TicketFieldDefinitionTicketOwnerLocationInfo());
		return fieldDefinitions;
	}

	/**
	 * Get the i18n display name for the field with the entered id
	 * 
	 * @param fieldKey The field id
	 * @return The Display name
	 */
	public static String getFieldDisplayName(String fieldKey) {
		// Uses the locale of the current client thread; outside a client request use the overload
		// with an explicit locale.
		return getFieldDisplayName(fieldKey, ClientLocale.getThreadLocale());
	}

	/**
	 * Get the i18n display name for the field with the entered id
	 * 
	 * @param fieldKey The field id
	 * @param locale   The locale to be used
	 * @return The Display name
	 */
	public static String getFieldDisplayName(String fieldKey, Locale locale) {
		// Resource keys follow the pattern "field." + key, e.g. "subject" is looked up as
		// "field.subject".
		String msgKey = "field." + fieldKey;
		return MSG.getMsg(locale, msgKey);
	}

	/**
	 * Returns the ticket id string for an email subject for the given ticketId
	 * 
	 * @param ticketID the Ticket Id
	 * @return The TicketIdString
	 */
	public static String getTicketIDForEmailSubject(int ticketID) {
		TicketIdDefList idList = TICKET_ID_DEF_LIST.get();
		// An empty definition list falls back to "TicketID"; otherwise only the first configured
		// definition is used for outgoing subjects.
		String ticketIdDef = idList.size() == 0 ? DEFAULT_TICKET_ID_STRING : idList.get(0);
		String ticketIDstr = normaliseTicketIdString(ticketIdDef);
		// Builds prefix + normalised id word + space + checksummed id + suffix + server uid, e.g.
		// with empty prefix, suffix and uid and id 123: "TicketID 123KII". The space is the only
		// separator, which is why normaliseTicketIdString removes spaces from the id word.
		return TICKET_ID_PREFIX.get() + ticketIDstr + " " + encodeTicketId(ticketID) + TICKET_ID_SUFFIX.get() + TICKET_ID_UID.get();
	}

	/**
	 * Encodes the TicketId with a checksum. The result string is used in the ticket
	 * subject
	 * 
	 * @param ticketID The ticket Id to encode
	 * @return The encoded ticket ID string
	 */
	public static String encodeTicketId(int ticketID) {
		// Digits of the decimal form are taken as bytes; since the characters are ASCII, each byte
		// equals its char code ('0'..'9' are 48..57). Negative ids yield a leading '-', which
		// decodeTicketID never accepts.
		byte[] values = String.valueOf(ticketID).getBytes(StandardCharsets.UTF_8);
		// The result has twice as many bytes as the id has digits: the first half keeps the
		// digits, the second half is filled with one checksum character per digit.
		byte[] key = Arrays.copyOf(values, values.length * 2);
		for (int i = 0; i < values.length; i++) {
			if (i == 0) {
				// The first checksum character is the first digit shifted by 26, so '1'..'9' map
				// to 'K'..'S'. For id 123 this gives 'K'.
				key[values.length] = (byte) (values[i] + 26);
			} else {
				// Later checksum characters depend on the previous digit minus the current digit,
				// offset from 'J'. For 123: '1'-'2'+'J' = 'I', '2'-'3'+'J' = 'I', so 123 encodes
				// to "123KII". Digit differences range from -9 to 9, so these stay between 'A' and
				// 'S'.
				key[values.length + i] = (byte) (values[i - 1] - values[i] + 'J');
			}
		}
		// Uses the platform default charset; all bytes here are ASCII so the result is
		// "123KII"-style text on common charsets.
		return new String(key);
	}

	/**
	 * Checks if a String is a ticket id and returns the ticket id. With a required
	 * checksum only ways of writing ticket numbers that are returned by
	 * {@link Tickets#encodeTicketId(int)} are valid.
	 * 
	 * @param str              the string to check
	 * @param requiresChecksum whether a missing or wrong checksum makes the string
	 *                         invalid
	 * @return the ticketid if it is correct, -1 if the string is not a valid ticket
	 *         number
	 */
	public static int decodeTicketID(@Nullable String str, boolean requiresChecksum) {
		// Fallback used whenever a checksum is present but does not match. With a required
		// checksum it always yields -1; otherwise the whole string is retried as a plain, possibly
		// thousands-grouped number.
		Function<String, Integer> simpleNumberReturn = s -> -1;
		if (!requiresChecksum) {
			simpleNumberReturn = s -> parseIntWithThousandsDelimiter(s);
		}
		if (str == null) {
			return -1;
		}
		int length = str.length();
		if (length < 1) {
			return -1;
		}
		char ch0 = str.charAt(0);
		// A leading zero, sign or any non-digit start is rejected outright, regardless of
		// requiresChecksum.
		if (ch0 >= '1' && ch0 <= '9') {
			int startkey = length;
			for (int i = 0; i < length; i++) {
				char ch = str.charAt(i);
				if (ch >= '0' && ch <= '9') {
					continue;
				}
				startkey = i;
				break;
			}
			// Pure digit string. Without a required checksum it is parsed directly; a value beyond
			// int range returns -1.
			if (startkey == length) {
				// no checksum
				if (requiresChecksum) {
					return -1;
				}
				try {
					return Integer.parseInt(str);
				} catch (NumberFormatException e) {
					return -1;
				}
			}
			// The checksum must be exactly as long as the digit part, e.g. "123KII" has startkey 3
			// and length 6. Any other length, like "1,234", goes to the fallback, which lets
			// grouped numbers through when no checksum is required.
			if (startkey * 2 != length) {
				// invalid length
				return simpleNumberReturn.apply(str);
			}
			// Mirrors encodeTicketId step by step: the key half is upper-cased before comparison,
			// so lower-case checksums such as "123kii" are accepted too. The decoded number must
			// start with '1'..'9', so ids written with a leading zero never validate.
			for (int i = 0; i < startkey; i++) {
				char ch1 = str.charAt(i);
				char chKey = Character.toUpperCase(str.charAt(i + startkey));
				if (i == 0) {
					// First key character must equal the first digit plus 26, the same rule used
					// for key[values.length] when encoding.
					if (ch0 + 26 != chKey) {
						return simpleNumberReturn.apply(str);
					}
				} else {
					// ch0 holds the previous digit from here on, matching values[i - 1] in the
					// encoder; it is advanced only after a successful comparison.
					if (ch0 - ch1 + 'J' != chKey) {
						return simpleNumberReturn.apply(str);
					}
					ch0 = ch1;
				}
			}
			// Only the digit half is parsed; a digit run too long for an int makes
			// Integer.parseInt throw instead of returning -1.
			return Integer.parseInt(str.substring(0, startkey));
		}
		return -1;
	}

	/**
	 * Parses with the client thread locale, so "1,234" or "1.234" is accepted depending on the
	 * grouping separator of that locale.
	 */
	private static int parseIntWithThousandsDelimiter(String str) {
		ParsePosition pos = new ParsePosition(0);
		Number val = NumberFormat.getIntegerInstance(ClientLocale.getThreadLocale()).parse(str, pos);
		// The whole string must be consumed; trailing text such as "12abc" yields -1. A failed
		// parse leaves the index at 0, so an empty remainder check also covers a null result for
		// non-empty input.
		if (pos.getIndex() == str.length()) {
			// Values beyond int range are truncated by intValue, not rejected.
			return val.intValue();
		}
		return -1;
	}

	/**
	 * Replaces spaces, non-breaking spaces, underscores and control characters in a
	 * string by "-"
	 * 
	 * @param input The string to normalise
	 * @return The normalised String
	 */
	public static String normaliseTicketIdString(String input) {
		// A null input throws NullPointerException at input.length().
		StringBuffer result = new StringBuffer();
		for (int x = 0; x < input.length(); x++) {
			// Spaces, non-breaking spaces and underscores all become '-', so the id word never
			// contains whitespace and stays a single token in the subject.
			if (input.charAt(x) == '\u00A0' || input.charAt(x) == ' ' || input.charAt(x) == '_') {
				result.append('-');
			} else {
				// Every character at or below 32 (space and the ASCII control characters) is
				// replaced by '-'; characters above 32, including non-ASCII ones, are kept
				// unchanged. The output always has the same length as the input.
				if (input.charAt(x) > 32) {
					result.append(input.charAt(x));
				} else {
					result.append('-');
				}
			}
		}
		return result.toString();
	}

	/**
	 * Returns the field definitions for all ticket fields that are visible to End
	 * users.
	 * 
	 * @return The actual fields
	 */
	public static List<TicketFieldDefinition> getFieldsVisibleForEnduser() {
		List<String> fromJson = CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS.get();
		List<TicketFieldDefinition> allTicketDefs = ServerPluginManager.getInstance().get(TicketFieldDefinition.class);
		// Keeps the configured order. Keys without a registered definition are dropped silently,
		// and a duplicated key yields the same definition twice.
		List<TicketFieldDefinition> fields = fromJson.stream().map(str -> {
			// If several definitions share a key, the first one returned by the plugin manager
			// wins.
			Optional<TicketFieldDefinition> def = allTicketDefs.stream().filter(tdef -> tdef.getKey().equals(str)).findFirst();
			return def.orElse(null);
		}).filter(Objects::nonNull).collect(Collectors.toList());
		return fields;
	}

	/**
	 * Returns a list of strings with the internal field keys (matching the
	 * {@link TicketFieldDefinition#getKey()} value).
	 * 
	 * @return The keys
	 */
	public static List<String> getFieldIdsVisibleForEnduser() {
		// Read-only view of the configured list; callers cannot change the configuration through
		// it.
		return Collections.unmodifiableList(CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS.get());
	}

	/**
	 * Returns the servers current locale for non client code
	 * 
	 * @return the locale
	 */
	public static Locale serverLocale() {
		// Only the language part is used, so the locale carries no country; the configured value
		// takes priority over the JVM default language.
		return new Locale(ConfigurationManager.getInstance().getCurrent().get("vm.user.language", Locale.getDefault().getLanguage()));
	}

	/**
	 * Query the plugin manager for the field with the correct key
	 * 
	 * @param <T> Type of the field value
	 * @param key The key of the field
	 * @return The field
	 */
	@SuppressWarnings("unchecked")
	public static <T> TicketField<T> getFieldByKey(String key) {
		// Linear scan over all registered fields on every call. Returns null when no field has the
		// key; the cast is unchecked, so a wrong T only fails later when the value is used.
		for (TicketField<?> f : ServerPluginManager.getInstance().get(TicketField.class)) {
			if (f.getKey().equals(key)) {
				return (TicketField<T>)f;
			}
		}
		return null;
	}

	/**
	 * Query the plugin manager for the attribute with the correct key
	 * 
	 * @param <T> Type of the attribute value
	 * @param key The key of the attribute
	 * @return The attribute
	 */
	@SuppressWarnings("unchecked")
	public static <T> TicketAttribute<T> getAttributeByKey(String key) {
		// Same lookup as getFieldByKey but over registered attributes; null when the key is
		// unknown.
		for (TicketAttribute<?> f : ServerPluginManager.getInstance().get(TicketAttribute.class)) {
			if (f.getKey().equals(key)) {
				return (TicketAttribute<T>)f;
			}
		}
		return null;
	}
}
