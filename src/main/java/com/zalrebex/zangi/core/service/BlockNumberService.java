/*
 * Contract for a set of blocked phone numbers: add one entry or many numbers, remove many, clear
 * all, and look one up by its number.
 */
package com.zalrebex.zangi.core.service;

import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber;

import java.util.List;

public interface BlockNumberService extends ServiceStatus {
    void addBlockNumber(ZangiBlockNumber zangiBlockNumber);
    void removeBlockedNumbers(List<String> numbers, String zipCode);
    void addBlockedNumbers(List<String> numbers, String zipCode);
    void clearBlockNumbers();
    ZangiBlockNumber getBlockNumber(final String number);

}
