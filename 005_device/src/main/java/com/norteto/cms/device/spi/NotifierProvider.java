package com.norteto.cms.device.spi;

import java.util.Date;
import java.util.Map;

/**
 * Device provider that provides events
 *
 */
public interface NotifierProvider {

    /**
     * Notifier callback.
     */
    public interface NotifierCallback {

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
         * Fires a text event.
         *
         * @param sourceType
         * @param sourceId
         * @param date
         * @param type
         * @param info
         */
        void fire(SourceType sourceType, String sourceId, Date date, String type, Map<String, String> info);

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
     * Initialize notifier provider with provided callback
     *
     * @param callback
     */
    void initialize(NotifierCallback callback);

    /**
     * Starts receiving live events
     */
    void start();

    /**
     * Stops provider from firing events
     */
    void stop();
}
