package com.lordezo.meriam;

/**
 * Stand-in for the ad SDK's ad controller. Audio301665 only keeps a field of this type, which it
 * sets to null, so it has no members.
 */
public class AdController {
}
