/*
 * Reads the device clock and daylight-saving setting, then uses them to turn device time strings
 * into Dates. synchronization must run first: it sets dst and timeZone, which parse reads, and
 * then it stores the parsed local time as remoteTime. Before that first call, dst is false and
 * parse applies no shift.
 */
package com.norteto.cms.plugin.hikvision.api;

import com.norteto.cms.plugin.hikvision.http.HttpService;
import com.norteto.cms.plugin.hikvision.xml.HikvisionXmlUtil;
import com.norteto.util.xml.xpath.XPathUtils;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;

public class HikvisionTime {

  private static final String TIME_RESOURCES = "/ISAPI/System/time";
  private static final String LOCAL_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";

  private final HttpService httpService;

  private Date remoteTime;
  private String timeZone;
  private boolean dst;

  public HikvisionTime(HttpService httpService) {
    this.httpService = httpService;
  }

  public void synchronization() throws ParseException, IOException {
    Document doc = HikvisionXmlUtil.readResponse(httpService.getRequest(TIME_RESOURCES));

    String path = "/Time/";
    String strTime = XPathUtils.evaluateXPath(path + "localTime", doc);
    String strTimeZone = XPathUtils.evaluateXPath(path + "timeZone", doc);

    // The time zone text is searched for "DST", and the five characters right after it are taken
    // as the daylight offset. For example, "...DST01:00..." gives "01:00". When "DST" is absent,
    // timeZone keeps its previous value, but it is ignored because dst is false.
    int indexOf = strTimeZone.indexOf("DST");
    if (indexOf > -1) {
      indexOf = indexOf + "DST".length();
      dst = true;
      timeZone = strTimeZone.substring(indexOf, indexOf + 5);
    } else {
      dst = false;
    }

    // Parsing comes after dst and timeZone are set, so the daylight shift applies to remoteTime.
    remoteTime = parse(strTime);
  }

  public Date parse(String strDate) throws ParseException, IOException {
    // A new formatter is made per call; XXX accepts an offset such as +02:00 or Z.
    SimpleDateFormat dtf = new SimpleDateFormat(LOCAL_TIME_FORMAT);
    GregorianCalendar gcal = new GregorianCalendar();
    gcal.setTime(dtf.parse(strDate));

    // With DST on, the parsed instant is moved back by the DST offset. "01:30" subtracts 1 h 30
    // min, and any offset outside the four listed leaves the time unchanged.
    if (isDST()) {
      switch (timeZone) {
      case "00:30":
        gcal.add(Calendar.MINUTE, -30);
        break;
      case "01:00":
        gcal.add(Calendar.HOUR_OF_DAY, -1);
        break;
      case "01:30":
        gcal.add(Calendar.HOUR_OF_DAY, -1);
        gcal.add(Calendar.MINUTE, -30);
        break;
      case "02:00":
        gcal.add(Calendar.HOUR_OF_DAY, -2);
        break;

      default:
        break;
      }
    }

    return gcal.getTime();
  }

  public Date getRemoteTime() {
    return remoteTime;
  }

  public boolean isDST() {
    return dst;
  }


}
