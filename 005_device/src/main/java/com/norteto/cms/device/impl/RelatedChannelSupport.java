package com.norteto.cms.device.impl;

import com.norteto.cms.device.api.Channel;

/**
 * Keeps a related channel only when it is not the same object as the subclass default and stores
 * null otherwise, so getRelatedChannel falls back to the current default while
 * getNonDefaultRelatedChannel returns only an explicit choice.
 */
public abstract class RelatedChannelSupport {

  private Channel relatedChannel;
  
  public Channel getRelatedChannel() {
    return relatedChannel != null ? relatedChannel : defaultRelatedChannel();
  }
  
  public Channel getNonDefaultRelatedChannel() {
    return relatedChannel;
  }
  
  protected abstract Channel defaultRelatedChannel();
  
  public void setRelatedChannel(Channel c) {
    if(c != defaultRelatedChannel())
      relatedChannel = c;
    else
      relatedChannel = null;
  }
}
