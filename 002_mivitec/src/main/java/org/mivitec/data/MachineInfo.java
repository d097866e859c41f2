/*
 * Immutable description of one cluster machine: its identifier, storage plane, and the host and
 * port that sockets connect to.
 */
package org.mivitec.data;

public class MachineInfo {

  public final String machineID;

  public final int storagePlane;

  public final String address;

  public final int port;

  public MachineInfo(String id, int plane, String address, int port) {
    this.machineID = id;
    this.storagePlane = plane;
    this.address = address;
    this.port = port;
  }

}
