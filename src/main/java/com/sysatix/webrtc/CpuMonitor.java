package com.sysatix.webrtc;

/**
 * Type of WebRTCPlugin's cpuMonitor field. Nothing in the plugin creates or reads one yet, so it
 * has no members.
 */
public class CpuMonitor {}
