/*
 * Stand-in for the printer (a device that cannot be had here): sends the bytes a run gives it
 * (send) and can drop the connection (drop).
 */
package standin

/**
 * Adds nothing of its own; send and drop come from TcpStandIn.
 */
class PrinterStandIn : TcpStandIn()
