/*
 * Handles a tap on a price row's add control by asking the hosting activity to record a selection,
 * and changes the row only once that activity invokes the callback it was handed. The activity's
 * exact class picks one of three near-identical branches. Each branch calls handleSelection with
 * adapter.itemId, the row's parama, an action code and a callback, passing null as the last
 * argument. The first confirmed add writes "1" into the row's paramf, swaps the add text for the
 * quantity layout, and installs plus and minus listeners that repeat the same round trip. paramf
 * is the state all these callbacks share: each one reads it and rewrites it as a decimal string,
 * and the displayed quantity is copied from it.
 */
package app.adapter

import android.view.View
import com.sf.swipefood.Activity.CartActivity
import com.sf.swipefood.Activity.ItemListActivity
import com.sf.swipefood.Activity.MainActivity

/**
 * Click handler for one row's add control. The position is a constructor value, so each callback
 * indexes adapter.data with the position the listener was created for.
 */
class AddItemClickListener(private val adapter: PriceAdapter, private val position: Int,
                           private val holder: PriceAdapter.PriceViewHolder) :  View.OnClickListener{

    // Adds the item through the hosting activity, then wires the plus/minus buttons ("1" increments, "2" decrements)
    override fun onClick(v: View?) {
        // The comparison uses the exact runtime class, so a subclass of MainActivity does not
        // match here and falls through to the later checks.
        if (adapter.activity.javaClass == MainActivity::class.java) {
            (adapter.activity as MainActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : MainActivity.OnSuccessCallback {
                // Nothing below runs until MainActivity calls onSuccess, so a selection it never
                // confirms leaves both the row and its data untouched.
                override fun onSuccess() {
                    // The count restarts at "1" whatever paramf held before, since this callback
                    // only follows a fresh add.
                    adapter.data[position].paramf = "1"
                    holder.quantityText.text = adapter.data[position].paramf
                    holder.addText.visibility = View.GONE
                    holder.addLayout.visibility = View.VISIBLE
                    adapter.animateScale(holder.quantityText, 0F, 1F)

                    // These listeners are attached only after the first confirmed add, and each
                    // later add replaces them, because a View keeps a single click listener.
                    holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (adapter.activity as MainActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : MainActivity.OnSuccessCallback {
                                override fun onSuccess() {
                                    // paramf must hold an integer string here; for example "3"
                                    // becomes "4", and the new text is shown.
                                    adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() + 1).toString()
                                    holder.quantityText.text = adapter.data[position].paramf
                                }
                            }, null)
                        }
                    })

                    holder.minusQuantityButton.setOnClickListener {
                        (adapter.activity as MainActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "2", object : MainActivity.OnSuccessCallback {
                            override fun onSuccess() {
                                // Decrements the same way, so "2" becomes "1"; the text is updated
                                // before the zero check, so on the last step it is set to "0" just
                                // before the views are swapped.
                                adapter.data[position].paramf = (adapter.data[position].paramf!!.toInt() - 1).toString()
                                holder.quantityText.text = adapter.data[position].paramf
                                // When the count reaches zero, paramf is cleared to null and the
                                // row returns to its add text, so the next tap on the add control
                                // starts again from "1" through the outer listener.
                                if (adapter.data[position].paramf!!.toInt() == 0) {
                                    adapter.data[position].paramf = null
                                    holder.addText.visibility = View.VISIBLE
                                    holder.addLayout.visibility = View.GONE
                                    // Here animateScale gets the add text with 2F and 1F, while
                                    // the add path passes the quantity text with 0F and 1F.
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
                // This is the same flow as the MainActivity branch, but the cast and callback type
                // are ItemListActivity and its SuccessCallback, so an ItemListActivity host gets
                // its own handleSelection call.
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
                                    // The increment relies on paramf being non-null, which it is
                                    // from the confirmed add until a minus step brings it to zero.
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
                                // Reaching "0" resets paramf to null and swaps the visible views
                                // back, exactly as in the first branch.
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
                // This mirrors the earlier branches, using CartActivity.handleSelection with its
                // onComplete callback.
                override fun onComplete() {
                    // Any host that is neither MainActivity nor ItemListActivity reaches this
                    // branch and is cast to CartActivity, so the adapter's activity must be one of
                    // these three classes.
                    adapter.data[position].paramf = "1"
                    holder.quantityText.text = adapter.data[position].paramf
                    holder.addText.visibility = View.GONE
                    holder.addLayout.visibility = View.VISIBLE
                    adapter.animateScale(holder.quantityText, 0F, 1F)

                    holder.plusQuantityButton.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            (adapter.activity as CartActivity).handleSelection(adapter.itemId, adapter.data[position].parama, "1", object : CartActivity.CompletionCallback {
                                override fun onComplete() {
                                    // Each plus tap sends action "1" again and bumps paramf only
                                    // after onComplete, for example from "1" to "2".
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
                                // The zero check mirrors the other branches: paramf becomes null
                                // and the add text comes back.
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
