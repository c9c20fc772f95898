package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Resolves images for Ticket and TicketFields values.
 *
 */
public class TicketValuesImageResolver {

    public static final TicketValuesImageResolver INSTANCE = new TicketValuesImageResolver();

    private TicketValuesImageResolver() {
        // prevent instantiation
    }

    public static TicketValuesImageResolver getInstance() {
        return INSTANCE;
    }

    /**
     * Get a list of available sizes of the image related to the specified id object
     */
    public List<Integer> getAvailableSizes(String relativePath) {
        try {
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
            if (!entryFolder.exists()) {
                return Collections.emptyList();
            }
            // Each file is named by its size, so "48.png" yields 48; a png whose name minus ".png"
            // is not an integer throws NumberFormatException, which is not caught here.
            return entryFolder.walk("*.png") //
                              .map(e -> e.getName().substring(0, e.getName().length() - 4)) //
                              .map(Integer::valueOf) //
                              .sorted() //
                              .collect(Collectors.toList());
        } catch (IllegalArgumentException iae) {
            // invalid data path
            HDLogger.debug(iae);
        }
        // invalid data path
        return Collections.emptyList();
    }

    /**
     * Get a data-url that contains the best matching image to the requested target size
     * <br>
     * If no image is near the requested size, null will be returned
     *
     * @see AppDataLocation
     * @param relativePath The folder the image is located, so the target object
     * @param targetSize the minimum size of the needed icon
     * @return null or the data-url of the icon
     */
    public URL resolveDataImage(String relativePath, int targetSize) {
        try {
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
            if (!entryFolder.exists()) {
                return null;
            }

            // An exact match on the requested size is returned unscaled; if reading it fails the
            // error is logged and the search below picks a source to scale instead.
            PersistenceEntry entry = entryFolder.resolve(targetSize + ".png");
            if (entry.exists()) {
                try (InputStream in = entry.getInputStream()) {
                    return new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(IOFunctions.readBytes(in)));
                } catch (Throwable t) {
                    HDLogger.error(t);
                }
            }

            // Ascending order matters: every findFirst below then picks the smallest size that
            // passes its filter.
            List<Integer> availableSizes = entryFolder.walk("*.png")
                                                      .map(e -> e.getName().substring(0, e.getName().length() -4))
                                                      .map(Integer::valueOf)
                                                      .sorted()
                                                      .collect(Collectors.toList());

            Integer sourceSize = null;
            // First choice is a size that is the target times a power of two, e.g. target 16
            // accepts 16, 32 or 64 but not 48, so scaling only halves repeatedly.
            Optional<Integer> firstMultiple = availableSizes.stream() //
                                                            .filter(s -> {
                                                                // look for a value where exp-2 = targetsize
                                                                double modTargetSize = ((double)s) % (double)targetSize;
                                                                if (modTargetSize == 0) {
                                                                    // For 64 and 16 this is log2(4) = 2.0, a whole
                                                                    // number; for 48 and 16 it is log2(3), about 1.58,
                                                                    // so 48 is rejected.
                                                                    double divLogTwo = Math.log((double)s / (double)targetSize) / Math.log(2);
                                                                    if (divLogTwo == (int) divLogTwo) {
                                                                        return true;
                                                                    }
                                                                }
                                                                return false;
                                                            }).findFirst();
            if (firstMultiple.isPresent()) {
                sourceSize = firstMultiple.get();
            }
            // Second choice is any whole multiple of the target, e.g. 48 for a target of 16.
            if (sourceSize == null) {
                // next try where source size is a multiple of the targetSize
                firstMultiple = availableSizes.stream() //
                                              .filter(s -> {
                                                  double modTargetSize = ((double) s) % (double) targetSize;
                                                  if (modTargetSize == 0) {
                                                      // this image can be divided to this multiple
                                                      return true;
                                                  }
                                                  return false;
                                              }).findFirst();
                if (firstMultiple.isPresent()) {
                    sourceSize = firstMultiple.get();
                }
            }
            // Third choice is the smallest size at or above the target, so the image is only
            // scaled down.
            if (sourceSize == null) {
                // now search for the first image that is larger then the requested size
                firstMultiple = availableSizes.stream() //
                                              .filter(s -> s >= targetSize) //
                                              .findFirst();
                if (firstMultiple.isPresent()) {
                    sourceSize = firstMultiple.get();
                }
            }
            // Last resort sorts descending so the largest size below the target is taken; it will
            // be scaled up.
            if (sourceSize == null) {
                // otherwise take the largest image that is smaller than the requested size
                firstMultiple = availableSizes.stream() //
                                              .sorted((a,b) -> b.compareTo(a)) //
                                              .filter(s -> s < targetSize) //
                                              .findFirst();
                if (firstMultiple.isPresent()) {
                    sourceSize = firstMultiple.get();
                }
            }
            // Only reached with no png in the folder, since the previous step accepts every
            // remaining size.
            if (sourceSize == null) {
                return null;
            }

            // now we found the source, this fits to the requested image size and can be used to scale the target image
            PersistenceEntry sourceEntry = entryFolder.resolve(sourceSize + ".png");
            try (InputStream inputStream = sourceEntry.getInputStream()) {
                ImageScaler.ImageScalerResult result = ImageScaler.scale(inputStream, targetSize);
                // The "#scaled" fragment marks data URLs whose bytes were changed by the scaler.
                return new URL("data:image/png;base64," + Base64.getEncoder().encodeToString(result.getImageData()) + (result.isScaled() ? "#scaled" : ""));
            } catch (Throwable t) {
                HDLogger.error(t);
                return null;
            }
        } catch (IllegalArgumentException iae) {
            // invalid data path
            HDLogger.debug(iae);
        }
        // Reached when the image directory rejects the relative path.
        return null;
    }

    @SuppressFBWarnings(value = { "URLCONNECTION_SSRF_FD" }, justification = "Valid image data will be stored in a defined local folder. The relative path is provided by code. No user input available here.")
    public void storeIcon(String relativePath, String base64ImageData, int size) {
        try {
            // The data string is parsed and opened as a URL, so any scheme the JVM supports is
            // read here, not only data URLs.
            URL iconUrl = new URL(base64ImageData);
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
            PersistenceEntry imageFile = entryFolder.resolve(size + ".png");
            // The icon is stored as "<size>.png", the same naming the resolve methods parse back
            // into sizes.
            try (InputStream in = iconUrl.openStream(); OutputStream out = imageFile.getOutputStream()) {
                IOFunctions.copyData(in, out);
            }
        } catch (Throwable t) {
            // Every failure, including a malformed URL, is only logged; the caller gets no signal.
            HDLogger.error(t);
        }
    }

    /**
     * Unlike the other methods, an invalid relative path is not caught here and reaches the
     * caller.
     */
    public void removeIcon(String relativePath, int size) {
        PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve(relativePath);
        PersistenceEntry imageFile = entryFolder.resolve(size + ".png");
        imageFile.deleteValue();
    }

}
