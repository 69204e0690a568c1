package com.norteto.cms.device.spi;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * Searches a device's stored events. query takes its criteria as string keys in the same style as
 * the event info map. It reports matches through the callback rather than returning them.
 * searchableChannels and searchableEventTypes list the values a caller may put into those
 * criteria. searchCapabilities tells which optional keys the provider accepts, such as plate,
 * reference and tolerance.
 */
public interface EventStorageProvider {

    /**
     * Receives the events found by query. The info keys follow the same rules as
     * NotifierProvider.NotifierCallback: fixed keys such as "Ref", "ref", "Ch" and "DeviceId",
     * then optional plate fields, then any other optional key written as words with capital
     * initials. Unlike that callback, this one has no overload with a String source id. A stored
     * event therefore arrives either with a numeric source id or with no source at all.
     */
    public interface EventStorageCallback {

        /**
         * Fires a event indicates that some event has occurred
         *
         * @param sourceType
         * @param sourceId
         * @param date
         * @param type
         * @param info key-value map for event and image information:<br>
         *            "Ref" - A.V.R. Card Maker reference number<br>
         *            "video_ref" - Internal device event reference number<br>
         *            "ref" - Card Maker reference number if no A.V.R. Card Maker
         *            exists. The same as "Ref" if A.V.R. Card Maker exists<br>
         *            "Ch" - A device channel<br>
         *            "DeviceId" - Device identifier<br>
         *            "Desc" - Event description<br>
         *            <table>
         *            <tr style="font-size:larger; font-weight:bold">
         *            <td colspan=3">Optional plate recognition fields</td>
         *            </tr>
         *            <tr>
         *            <td>"LicNum"</td><td>-</td><td>License plate number of a
         *            recognized vehicle</td>
         *            </tr>
         *            <tr>
         *            <td>"CountryCode"</td><td>-</td><td>
         *            DynaPlate/DynaVision/REDSpeed plate country code: bg,
         *            de,lv,uk etc</td>
         *            </tr>
         *            <tr>
         *            <td>"TextValidation"</td><td>-</td><td>
         *            DynaPlate/DynaVision/REDSpeed confirmation of the
         *            recognized text (C/X):<br> C - recognized text is
         *            confirmed<br> X - recognized text is not confirmed
         *            </td></tr>
         *            <tr>
         *            <td>"Type"</td><td>-</td><td>Generic information about
         *            recognized vehicle type: <i>Car, Bus, Truck, Trailer,
         *            Ambulance, Police, Firefighter, Taxi</i> etc. </td>
         *            </tr>
         *            <tr>
         *            <td>"Model"</td><td>-</td><td>Dynaplate/Dynavision vehicle
         *            model (<i>Unspecified, Car, Tractor,
         *            Tractor_Semi_Trailer, Refrigerator_Semi_Trailer_1,
         *            Refrigerator_Semi_Trailer_2, Bus, Motocycle, Minibus</i>) </td>
         *            </tr>
         *            <tr>
         *            <td>"Form"</td><td>-</td><td>Vehicle color form recognized
         *            by Dynaplate/Dynavision (<i>for light colors: Unspecified,
         *            White, Blond, Gray_Silver, Anthracite, Blue, Turquoise</i>
         *            <i>for dark colors: Red, Pink, Purple, Brown, Yellow,
         *            Green, Dark_Blue</i>)</td>
         *            </tr>
         *            <tr>
         *            <td>"Color"</td><td>-</td><td>Vehicle color (<i>Silver,
         *            Red, Red_Brown, Pink, Purple, Blue, Blue_Green, Green,
         *            Yellow, White, Beige, Other_Color</i>) recognized by
         *            Dynaplate/Dynavision </td>
         *            </tr>
         *            <tr>
         *            <td>"Make"</td><td>-</td><td>Vehicle make recognized by
         *            Dynaplate/Dynavision (<i>ACURA, AM GENERAL, ALFA_ROMEO,
         *            ASTON_MARTIN, AUDI, BEIJING BENZ, BUICK, BENTLEY, BYD,
         *            ВАЗ, BLUEBIRD, BMW, CADILLAC, CHANGAN, CHRYSLER, CITROEN,
         *            FORD, FREIGHTLINER, GMC, GOOD, HAFEI, HINO, HONDA, HUMMER,
         *            INTERNATIONAL, ISUZU, IVECO, JAC, JEEP, KAMAZ, KIA,
         *            LIGHTNING, LEXUS, MAN, MAZDA, MERCEDES, MG, MITSUBISHI,
         *            NAZ, NISSAN, PACIFIC, PEERLESS, PETERBILT, PEUGEOT,
         *            PLYMOUTH, PONTIAC, PORSCHE, RENAULT, ROVER, SAAB, SETRA,
         *            SCANIA,DE_BJRN, SUBARU, SISU, SUZUKI, TOYOTA, TRUMPF,
         *            VOLKSWAGEN, VOLVO</i>) </td>
         *            </tr>
         *            <tr>
         *            <td>"Year"</td><td>-</td><td>Car production year
         *            recognized by REDSpeed software (not used by other
         *            systems) </td>
         *            </tr>
         *            <tr>
         *            <td>"DominantColor"</td><td>-</td><td>Dominant vehicle
         *            color detected by REDSpeed software (not used by other
         *            systems) </td>
         *            </tr>
         *            <tr>
         *            <td>"SecondColor"</td><td>-</td><td>A second vehicle color
         *            detected by REDSpeed software (not used by other systems)
         *            </td>
         *            </tr>
         *            <tr>
         *            <td>"AutoColor"</td><td>-</td><td>A vehicle color
         *            recognized by REDSpeed software (not used by other
         *            systems) </td>
         *            </tr> </table> For other optional parameters, use word and
         *            initial letter in upper case. Example: "Speed", "MinSpeed",
         *            "MaxSpeed", etc.
         *
         */
        void fire(SourceType sourceType, int sourceId, Date date, String type, Map<String, String> info);

        /**
         * Fires a event indicates that some event has occurred
         *
         * @param date
         * @param type
         * @param info
         */
        void fire(Date date, String type, Map<String, String> info);

    }

    /**
     * Optional search features a provider reports through searchCapabilities. A caller should send
     * "LicNum", "Ref" or "TOLERANCE" only when the matching constant is in that set. The tolerance
     * flag widens a plate search, so WITH_PLATE_TOLERANCE is meaningful together with
     * BY_PLATE_AND_REF.
     */
    public enum SearchCapability {

        /**
         *
         * If can be set, current plugin will accept the "LicNum" and "Ref" keys
         * as parameters.This means that the plugin should macth entries on a
         * specified plate number from plates database.Some of the plugins may
         * be capable of recognize entries with some letters errors, (for
         * example the user doesn't recognize correctly the plate to be with JH
         * and in reality this are two characters like M H).In this case, the
         * user can set a flag "TOLERANCE" in addition
         */
        BY_PLATE_AND_REF,
        /**
         * If can be set for a provider, this means that by setting a flag
         * "TOLERANCE=TRUE" user ask the plugin to take some plate recognition
         * algorithm
         */
        WITH_PLATE_TOLERANCE
    }

    /**
     * Initiates event search criteria
     *
     * @param info
     * @param callback
     * @throws IOException
     */
    void query(Map<String, String> info, EventStorageCallback callback) throws IOException;

    /**
     * Returns searchable channels
     *
     * @return searchable channels
     */
    Collection<String> searchableChannels();

    /**
     * Get event types
     *
     * @return event types
     */
    Collection<String> searchableEventTypes();

    /**
     * Returns search capabilities
     *
     * @return set of search capabilities
     */
    Set<SearchCapability> searchCapabilities();
}
