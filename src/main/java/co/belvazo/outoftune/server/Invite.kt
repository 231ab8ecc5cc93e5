/*
 * Invite content returned by getInviteText: message text and a link.
 */
package co.belvazo.outoftune.server

data class Invite(val text: String, val link: String)
