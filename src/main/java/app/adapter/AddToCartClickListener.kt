/*
 * Runs the add-to-cart interaction for one price row. A tap asks the hosting activity to handle a
 * selection of the row's parama with action "1", and the row changes only inside the callback that
 * activity later invokes. The activity is matched by its exact class against MainActivity,
 * ItemListActivity and CartActivity. That callback sets the row's paramf to "1", swaps the add
 * text for the quantity layout, and wires plus and minus buttons that send "1" and "2" through the
 * same handleSelection call. paramf carries the row's count as a decimal string between all these
 * callbacks, and when it reaches zero the row goes back to its add state.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.CartActivity
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity

/**
 * Click handler for one row's add control. The position is fixed when the listener is built, so
 * every read of adapter.data uses that index for as long as the listener is attached.
 */
class AddToCartClickListener(private val adapter: PriceAdapter, private val position: Int,
                             private val holder: PriceAdapter.PriceViewHolder,
                             ): View.OnClickListener {
    // Adds the item through the hosting activity, then wires the plus/minus buttons ("1" increments, "2" decrements)
    override fun onClick(v: View?) {
        // javaClass equality is exact, so only an instance of MainActivity itself takes this path.
        if (adapter.activity.javaClass == MainActivity::class.java) {
            (adapter.activity as MainActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : MainActivity.OnSuccessCallback {
                // The activity decides whether this callback fires; until it does, the row keeps
                // showing its add text.
                override fun onSuccess() {
                    // Writing "1" rather than incrementing means an add always starts the count
                    // fresh, whatever paramf held before.
                    adapter.data[position].paramf = "1"
                    holder.quantityText.text = adapter.data[position].paramf
                    holder.addText.visibility = View.GONE
                    holder.addLayout.visibility = View.VISIBLE
                    // The quantity text is animated with 0F and 1F as it appears.
                    adapter.animateScale(holder.quantityText, 0F, 1F)

                    // Plus and minus handlers are set here, inside the success callback, so they
                    // exist only after at least one confirmed add and are replaced by every later
                    // one.
                    holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (adapter.activity as MainActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : MainActivity.OnSuccessCallback {
                                override fun onSuccess() {
                                    // toInt needs paramf to be a non-null integer string; "4"
                                    // becomes "5".
                                    adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() + 1).toString()
                                    holder.quantityText.text = adapter.data[position].paramf
                                }
                            }, null)
                        }
                    })

                    holder.minusQuantityButton.setOnClickListener {
                        (adapter.activity as MainActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2", object : MainActivity.OnSuccessCallback {
                            override fun onSuccess() {
                                // Worked case: from "1" the minus path writes "0" and shows it,
                                // then the check below clears paramf to null and restores the add
                                // text.
                                adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() - 1).toString()
                                holder.quantityText.text = adapter.data[position].paramf
                                if (adapter.data[position].paramf!!.toInt() == 0) {
                                    adapter.data[position].paramf = null
                                    holder.addText.visibility = View.VISIBLE
                                    holder.addLayout.visibility = View.GONE
                                    // The add text is animated with 2F and 1F as it returns.
                                    adapter.animateScale(holder.addText, 2F, 1F)
                                }
                            }
                        }, null)
                    }
                }
            }, null)
        } else
        if (adapter.activity.javaClass == ItemListActivity::class.java) {
            (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : ItemListActivity.SuccessCallback {
                // ItemListActivity hosts follow the identical sequence through their own
                // SuccessCallback type.
                override fun onSuccess() {
                    adapter.data[position].paramf = "1"
                    holder.quantityText.text = adapter.data[position].paramf
                    holder.addText.visibility = View.GONE
                    holder.addLayout.visibility = View.VISIBLE
                    adapter.animateScale(holder.quantityText, 0F, 1F)

                    holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : ItemListActivity.SuccessCallback {
                                override fun onSuccess() {
                                    // Plus taps on this host raise the count by one for each
                                    // confirmed call.
                                    adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() + 1).toString()
                                    holder.quantityText.text = adapter.data[position].paramf
                                }
                            }, null)
                        }
                    })

                    holder.minusQuantityButton.setOnClickListener {
                        (adapter.activity as ItemListActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2", object : ItemListActivity.SuccessCallback {
                            override fun onSuccess() {
                                adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() - 1).toString()
                                holder.quantityText.text = adapter.data[position].paramf
                                // At zero the row reverts, so the next add goes back through the
                                // outer listener and restarts at "1".
                                if (adapter.data[position].paramf!!.toInt() == 0) {
                                    adapter.data[position].paramf = null
                                    holder.addText.visibility = View.VISIBLE
                                    holder.addLayout.visibility = View.GONE
                                    adapter.animateScale(holder.addText, 2F, 1F)
                                }
                            }
                        }, null)
                    }
                }
            }, null)
        }
        else
        {
            (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : CartActivity.CompletionCallback {
                // This is the same flow as the other branches, but it goes through
                // CartActivity.handleSelection and reports back through onComplete instead of
                // onSuccess.
                override fun onComplete() {
                    // This runs for any host other than the two classes above, which is cast to
                    // CartActivity, so the adapter's activity has to be a CartActivity to get
                    // here.
                    adapter.data[position].paramf = "1"
                    holder.quantityText.text = adapter.data[position].paramf
                    holder.addText.visibility = View.GONE
                    holder.addLayout.visibility = View.VISIBLE
                    adapter.animateScale(holder.quantityText, 0F, 1F)

                    holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1",
                                object : CartActivity.CompletionCallback {
                                    override fun onComplete() {
                                        // The increment happens only in onComplete, so the
                                        // displayed count follows CartActivity's confirmations
                                        // rather than raw taps.
                                        adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() + 1).toString()
                                        holder.quantityText.text = adapter.data[position].paramf
                                    }
                                }, null)
                        }
                    })

                    holder.minusQuantityButton.setOnClickListener {
                        (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2", object : CartActivity.CompletionCallback {
                            override fun onComplete() {
                                adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() - 1).toString()
                                holder.quantityText.text = adapter.data[position].paramf
                                // Zero is handled as in the other branches: paramf becomes null,
                                // the add text is shown and the quantity layout is hidden.
                                if (adapter.data[position].paramf!!.toInt() == 0) {
                                    adapter.data[position].paramf = null
                                    holder.addText.visibility = View.VISIBLE
                                    holder.addLayout.visibility = View.GONE
                                    adapter.animateScale(holder.addText, 2F, 1F)
                                }
                            }
                        }, null)
                    }
                }
            }, null)
        }
    }
}
