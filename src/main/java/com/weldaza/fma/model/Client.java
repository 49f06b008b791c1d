package com.weldaza.fma.model;

/**
 * A studio client, as sent when a card is added to the client's record.
 */
public class Client {
    private long id;
    private ClientCreditCard clientCreditCard;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public ClientCreditCard getClientCreditCard() { return clientCreditCard; }
    public void setClientCreditCard(ClientCreditCard clientCreditCard) { this.clientCreditCard = clientCreditCard; }
}
