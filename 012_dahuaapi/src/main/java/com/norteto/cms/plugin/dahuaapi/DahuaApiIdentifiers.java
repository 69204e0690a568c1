/*
 * Holds the channel, input and output ids and counts of one device as plain mutable state, written
 * through setters and read by the provider classes. Counts and lists are stored separately, and
 * nothing ties a count to the size of its list.
 */
package com.norteto.cms.plugin.dahuaapi;

import java.util.List;
import java.util.stream.Collectors;

/**
 * This class contains some informations about the described Dahua device
 */
public class DahuaApiIdentifiers {

    private int numberOfChannels;
    private int numberOfInputs;
    private int numberOfOutputs;
    /**
     * Null until setChannelsIds is called; until then every channel accessor throws
     * NullPointerException.
     */
    private List<String> channelsIds;
    private List<String> inputsIds;
    private List<String> outputsIds;

    public String getChannelId(int channelIdx) {
        return channelsIds.get(channelIdx);
    }

    public String getInputId(int inputIdx) {
        return inputsIds.get(inputIdx);
    }

    public String getOutputId(int outputIdx) {
        return outputsIds.get(outputIdx);
    }

    /**
     * Builds a new array on each call, so changing it does not touch the stored list.
     */
    public String[] getChannelsIdsArray() {
        return channelsIds.stream().toArray(String[]::new);
    }

    /**
     * Returns the stored list itself, as do the input and output getters and the setters.
     */
    public List<String> getChannelsIds() {
        return channelsIds;
    }

    /**
     * Treats ids as one-based numbers: "1","2" becomes "0","1". A non-numeric id throws
     * NumberFormatException.
     */
    public List<String> getZeroBasedChannelsIds() {
        return channelsIds.stream()
            .map(channeId -> String.valueOf(Integer.parseInt(channeId) - 1))
            .collect(Collectors.toList());
    }

    public List<String> getInputsIds() {
        return inputsIds;
    }

    public List<String> getOutputsIds() {
        return outputsIds;
    }

    public void setChannelsIds(List<String> channelsIds) {
        this.channelsIds = channelsIds;
    }

    public void setInputsIds(List<String> inputsIds) {
        this.inputsIds = inputsIds;
    }

    public void setOutputsIds(List<String> outputsIds) {
        this.outputsIds = outputsIds;
    }

    public int getNumberOfChannels() {
        return numberOfChannels;
    }

    public void setNumberOfChannels(int numberOfChannels) {
        this.numberOfChannels = numberOfChannels;
    }

    public int getNumberOfInputs() {
        return numberOfInputs;
    }

    public void setNumberOfInputs(int numberOfInputs) {
        this.numberOfInputs = numberOfInputs;
    }

    public int getNumberOfOutputs() {
        return numberOfOutputs;
    }

    public void setNumberOfOutputs(int numberOfOutputs) {
        this.numberOfOutputs = numberOfOutputs;
    }

}
