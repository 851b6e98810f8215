/*
 * Tests the repository under Robolectric by storing transactions the way the factory does: a
 * Transaction is converted with the shared terminal, added, then read back by reference data so
 * the returned row carries the Id given on insert. The tests then check updates, lookups by
 * reference number, amount, pan and type, and which rows the pending query returns. Each test
 * builds a fresh repository over the Robolectric application, and the terminal's merchant card
 * acceptor "CA0001" is what later appears as MerchantId.
 */
package com.dravator.paycorptransactlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TransactionRepositoryTest {

    private TransactionRepository repository;
    private Terminal terminal;

    @Before
    public void setUp() {
        repository = new TransactionRepository(RuntimeEnvironment.getApplication());
        terminal = new Terminal();
        terminal.TerminalId = "T0000001";
        terminal.Merchant = new Merchant();
        terminal.Merchant.CardAcceptor = "CA0001";
    }

    /** A transaction as the factory builds it, stored the way the factory stores it. */
    private TransactionItem save(String rrn, long amount, boolean authorised, long parentId) {
        Transaction transaction = new Transaction();
        transaction.TransactionType = TransactionTypesEnum.Purchase;
        transaction.Amount = amount;
        transaction.MaskedPan = "476173FFFFFF0010";
        transaction.Account = IsoAccountTypeEnum.Credit;
        transaction.RetrievalReferenceNumber = rrn;
        transaction.Authorised = authorised;
        transaction.ResponseCode = authorised ? "00" : "51";
        // A parentId of -1 means no parent transaction. Passing the id of an earlier row makes
        // this one count as a reversal of it in the pending query.
        TransactionItem item = ConversionHelpers.convert(transaction, terminal, authorised, parentId);
        repository.addItem(item);
        // Amount is read from the converted item, not from the long argument, so the lookup uses
        // the same form the row was stored with.
        return repository.getByReferenceData(rrn, item.Amount, transaction.MaskedPan);
    }

    @Test
    public void keepsTransactions() {
        TransactionItem sale = save("000000000001", 1500, true, -1);
        assertEquals("00", sale.ResponseCode);
        assertEquals("CA0001", sale.MerchantId);

        sale.ProccessedOnline = "false";
        sale.PreviousTransaction = sale.Id;
        sale.TransactionType = "TR";
        // updateItem returns the number of rows changed: one, for the row found by its Id.
        assertEquals(1, repository.updateItem(sale));

        assertEquals(sale.Id, repository.getItemById(sale.Id).PreviousTransaction);
        assertEquals("TR", repository.getItemById(sale.Id).TransactionType);
        assertEquals(sale.Id, repository.getByReferenceData("000000000001").Id);
        // A row with ProccessedOnline "false" is what makes this sale pending.
        assertEquals(sale.Id, repository.getPendingTransactions().Id);
        assertEquals(1, repository.getAllItems().size());
    }

    @Test
    public void lookupByReferenceFindsTheRowJustAddedAndNullMatchesOnlyNull() {
        TransactionItem approved = save("000000000001", 1500, true, -1);
        TransactionItem offline1 = save(null, 1500, false, -1);
        TransactionItem offline2 = save(null, 1500, false, -1);

        // Consecutive Ids show that each null-reference lookup in save returned the row just
        // added, not an earlier row that also has a null reference.
        assertEquals(approved.Id + 1, offline1.Id);
        assertEquals(offline1.Id + 1, offline2.Id);
        // No stored row has amount 2000, so the null reference finds nothing.
        assertNull(repository.getByReferenceData(null, "2000", "476173FFFFFF0010"));
        assertNull(repository.getByReferenceData("000000000001", "1500", "476173******0010",
                TransactionTypesEnum.VoidTransaction));
        // The pan is given in lowercase here and still finds the approved purchase.
        assertEquals(approved.Id, repository.getByReferenceData("000000000001", "1500",
                "476173ffffff0010", TransactionTypesEnum.Purchase).Id);
    }

    @Test
    public void pendingReversalsSkipDeclinedTransactionsWithoutParent() {
        // A declined sale with no parent is left out of the pending query.
        save("000000000001", 900, false, -1);
        TransactionItem original = save("000000000002", 1500, true, -1);
        TransactionItem reversal = save("000000000003", 1500, false, original.Id);

        assertEquals(reversal.Id, repository.getPendingTransactions().Id);
        // Once the reversal is marked as processed online, nothing is pending any more.
        reversal.ProccessedOnline = "true";
        repository.updateItem(reversal);
        assertNull(repository.getPendingTransactions());
    }
}
