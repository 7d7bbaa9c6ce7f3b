package com.calmenia.mbc.data;

import java.util.ArrayList;
import java.util.List;

// TODO(#13): one user's entry of an object's xml_users text (counts, prices and notes per list), and the parser of that text.
public class XmlUserBean {

    public String sEmail;
    public String sPseudo;
    public String sUrlAvatar;
    public int nToBuyT1, nToBuyT2, nToBuyT3, nToBuyT4;
    public int nToSoldT1, nToSoldT2, nToSoldT3, nToSoldT4;
    public int nToExchangeT1, nToExchangeT2, nToExchangeT3, nToExchangeT4;
    public String sPriceToBuy;
    public String sPriceToSold;
    public String sNoteToBuy;
    public String sNoteToSold;
    public String sNoteToExchange;

    public static List<XmlUserBean> parse(String xmlUsers) {
        return new ArrayList<>();
    }
}
