/*
 * Declares the ProgrammeType enum, which defines no constants.
 */
package co.quarevio.hometv.model;

public enum ProgrammeType {
}
