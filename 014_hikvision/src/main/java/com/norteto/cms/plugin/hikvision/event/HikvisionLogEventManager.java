/*
 * Hikvision rules for the deduplicating event manager: the identity of an event and the minimum
 * shape of a valid metaId.
 */
package com.norteto.cms.plugin.hikvision.event;

import java.util.Optional;
import java.util.regex.Pattern;

public class HikvisionLogEventManager extends LogEventManager {
  LogEventType eventCategories = new LogEventType();
  
  @Override
  protected Optional<String> getUniqueId(String... data) {
    String uniqueID = null;
    if (dataParamIsValid(3, data)) {
      // The ID combines all three values, in the order LogEventFactory passes them: metaId,
      // timestamp, channel. Extra values beyond three are ignored.
      uniqueID = String.format("metaId:%s;StartDateTime:%s;localId:%s", data[0], data[1], data[2]);
      return Optional.of(uniqueID);
    }
    return Optional.empty();
  }

  @Override
  protected boolean isDataValid(String... data) {
    if (dataParamIsValid(1, data)) {
      final String metaId = data[0];
      // A metaId must split into at least three parts, such as "x/Alarm/motionStart", and its
      // second and third parts must map to a CMS event type. Known metaIds mapped to
      // Optional.empty therefore fail here.
      return (metaId.split(Pattern.quote(LogEventType.METAID_SEPARATOR)).length > 2) && eventCategories.getEventType(metaId).isPresent();
    }
    return false;
  }
}
