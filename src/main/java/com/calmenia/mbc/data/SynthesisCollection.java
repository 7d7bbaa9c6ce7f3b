/*
 * Holds the totals of one list as public fields that the constructor fills in parameter order.
 * Because the fields stay writable after construction, code holding the bean can change them.
 */
package com.calmenia.mbc.data;

/**
 * Totals of one list (collection, to buy, to sell or to exchange) in a SynthesisBean: the number
 * of objects, the count and value of each type, and the stored total price.
 */
public class SynthesisCollection {

	public int nbObject;
	public int nb_t1, nb_t2, nb_t3, nb_t4;
	/**
	 * value_tN is kept apart from nb_tN; the bean does not link or check the two.
	 */
	public double value_t1, value_t2, value_t3, value_t4;
	public double totalPrice;

	public SynthesisCollection(int nbObject, int nb_t1, int nb_t2, int nb_t3, int nb_t4,
			double value_t1, double value_t2, double value_t3, double value_t4, double totalPrice) {
		this.nbObject = nbObject;
		this.nb_t1 = nb_t1;
		this.nb_t2 = nb_t2;
		this.nb_t3 = nb_t3;
		this.nb_t4 = nb_t4;
		this.value_t1 = value_t1;
		this.value_t2 = value_t2;
		this.value_t3 = value_t3;
		this.value_t4 = value_t4;
		this.totalPrice = totalPrice;
	}
}
