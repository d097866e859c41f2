package org.mivitec.data;

/**
 * Manages knowledge of the full set of potential machines in a cluster.
 */
public class MachineRegistry {

  private MachineInfo[] machines;

  private static MachineRegistry registry;

  private MachineRegistry(MachineInfo[] list) {
    machines = list;
  }

  /**
   * A copy is returned, so callers cannot replace entries in the registry's array.
   */
  public MachineInfo[] getMachines() {
    MachineInfo[] array = new MachineInfo[machines.length];
    System.arraycopy(machines, 0, array, 0, machines.length);
    return array;
  }

  public static void init(MachineInfo[] list) {
    registry = new MachineRegistry(list);
  }

  /**
   * Returns null until init has been called, and afterwards the list from the latest init.
   */
  public static MachineRegistry getInstance() {
      return registry;
  }
}
