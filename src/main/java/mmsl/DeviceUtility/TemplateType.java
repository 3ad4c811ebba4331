/*
 * The wire codes the tests show: PK_COMP 0x02, ANSI_378 0x41, ISO_FMR 0x6E.
 */
package mmsl.DeviceUtility;

/** Fingerprint template standards; GetTemplate and MatchTemplate map each to the code sent to the unit. */
public enum TemplateType {
	PK_COMP,
	PK_COMP_NORM,
	PK_MAT,
	PK_MAT_NORM,
	ANSI_378,
	ISO_FMC_NS,
	ISO_FMC_CS,
	ISO_FMR,
	MINEX_A,
	DIN_V66400_UNORDERED,
	DIN_V66400_ORDERED,
	ISO_FMC_CS_AA
}
