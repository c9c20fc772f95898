package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.utils.Base64;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ProductLogoGenerator;
import com.inet.plugin.image.UserAvatar;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccount;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Functions to add images to the reporting.
 *
 */
@SuppressWarnings("unused")
public class ReportingImageFunctions implements UserDefinedFunction {

    /**
     * Returns a Base64 encoded String of the given image byte array.
     *
     * @param bytes the image as byte array
     * @return a Base64 encoded String of the given image byte array.
     */
    public static String toBase64Image(byte[] bytes) {
        // A null input still encodes a transparent placeholder, so report images never get an
        // empty source.
        if (bytes == null) {
            return Base64.encodeBytes(createEmptyImage());
        }
        return Base64.encodeBytes(bytes);
    }

    /**
     * Return the design logo of the product.
     *
     * @return the design logo as byte array
     */
    public static byte[] getDesignLogo() {
        // A logo size of 80 is requested from the generator.
        return ProductLogoGenerator.getLogo(null, null, 80, false, true, false, true, true);
    }

    /**
     * Returns the image of the user account.
     * If the user do not have a image or a wrong user id was delivered an empty image is delivered.
     *
     * @param userId the user id from the user to fill the string with.
     * @return the image of the user account as byte array.
     */
    public static byte[] getUserImage(int userId) {
        UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);
        // Null is passed on for an unknown id; the empty image is used whenever no avatar comes
        // back.
        byte[] avatar = UserAvatar.getCircleAvatar(userAccount == null ? null : userAccount.getID());
        if (avatar != null) {
            return avatar;
        }
        return createEmptyImage();
    }

    /**
     * Returns the image of the state.
     * If a image for this state can not be found an empty image is delivered.
     *
     * @param state the state of the ticket.
     * @return the image of the state as byte array.
     */
    public static byte[] getStateImage(Integer state) {
        return getImage(0, state == null ? null : state.toString());
    }

    /**
     * Returns the image of a priority.
     * If a image for this priority can not be found an empty image is delivered.
     *
     * @param priority the priority of the ticket.
     * @return the image of the priority as byte array.
     */
    public static byte[] getPriorityImage(Integer priority) {
        return getImage(2, priority == null ? null : priority.toString());
    }

    /**
     * Returns the image of a category.
     * If a image for this category can not be found an empty image is delivered.
     *
     * @param category the category of the ticket.
     * @return the image of the category as byte array.
     */
    public static byte[] getCategoryImage(String category) {
        return getImage(4, category);
    }

    /**
     * Returns the image of the enduser urgency state.
     * If a image for this urgency state can not be found an empty image is delivered.
     *
     * @param itil the urgency state of the ticket.
     * @return the image of the urgency state as byte array.
     */
    public static byte[] getItilImage(Integer itil) {
        return getImage(7, itil == null ? null : itil.toString());
    }

    /**
     * Returns the classification symbol of a ticket.
     * If a image for this classification can not be found an empty image is delivered.
     *
     * @param classification the classification of the ticket.
     * @return the image of the classification as byte array.
     */
    public static byte[] getClassificationImage(Integer classification) {
        return getImage(3, classification == null ? null : classification.toString());
    }

    /**
     * Returns the image of the resource group symbol.
     * If a image for this resource group can not be found an empty image is delivered.
     *
     * @param resource the resource group of the ticket.
     * @return the image of the resource group as byte array.
     */
    public static byte[] getResourceImage(Integer resource) {
        return getImage(1, resource == null ? null : resource.toString());
    }

    /**
     * typeID chooses the image category, as passed by the public getters, for example 0 for state,
     * 2 for priority and 4 for category. Images are requested at size 16 to match the placeholder.
     */
    private static byte[] getImage(int typeID, String value) {
        // A null value, an image that is not found and a read error all fall through to the
        // transparent placeholder.
        if (value != null) {
            ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(ImagesConnector.class);
            URL stateImage = imagesConnector.getDataImage(typeID, value, 16);
            if (stateImage != null) {
                try {
                    return IOFunctions.getFileBuffer(stateImage);
                } catch (IOException e) {
                    HDLogger.error(e);
                }
            }
        }
        return createEmptyImage();
    }

    private static byte[] createEmptyImage() {
        // A fully transparent 16x16 PNG, the same size as the data images.
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(image, "png", baos);
            baos.flush();
            return baos.toByteArray();
        } catch (IOException ioe) {
            HDLogger.error(ioe);
        }
        // Only reached if PNG encoding fails; callers then get a zero-length array.
        return new byte[0];
    }

}
