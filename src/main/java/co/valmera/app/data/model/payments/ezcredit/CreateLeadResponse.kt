/*
 * Credit lead result: lead and user ids, optional instalment id and monthly amount.
 */
package co.valmera.app.data.model.payments.ezcredit

class CreateLeadResponse(val leadId: Int, val userId: Int, val instalmentId: Int?, val monthlyAmount: Long?)
