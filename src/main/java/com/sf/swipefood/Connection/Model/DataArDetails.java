/*
 * Plain mutable holder for one response record: a flat set of string fields, a data string, a
 * Boolean flag, a msg string and five lists of DataDetails rows. It does no parsing, checking or
 * conversion. Each getter returns its field as stored and each setter overwrites it, and every
 * field starts as null. Getter and setter names pair with field names in the usual get/set bean
 * form, so renaming either side breaks that pairing for any code that relies on it.
 */
package com.sf.swipefood.Connection.Model;

import java.util.ArrayList;

public final class DataArDetails {
    /**
     * Every value here is a String, including any that look numeric, so callers must parse them
     * themselves. Any field that was never set stays null, not empty.
     */
    private String parama, paramaa, paramab, paramac, paramad, paramae, paramaf, paramag, paramah, data,
            paramb, paramc, paramd, parame, paramf, paramg, paramh, parami, paramj,
            paramk, paraml, paramm, paramn, paramo, paramp, paramq, paramr, params,
            paramt, paramu, paramv, paramw, paramx, paramy, paramz;
    /**
     * These are five separate row lists. A list that was never populated stays null rather than
     * empty, so check for null before iterating.
     */
    private ArrayList<DataDetails> dataa, datab, datac, datad, datae;
    /**
     * This is a boxed Boolean with three states: true, false, or null when never set. Unboxing it
     * directly, as in if (getFlag()), throws NullPointerException on null, so
     * Boolean.TRUE.equals(getFlag()) treats null as false.
     */
    private Boolean flag;
    private String msg;

    public final String getParama() {
        return parama;
    }

    public final String getParamaa() {
        return paramaa;
    }

    public final String getParamab() {
        return paramab;
    }

    public final String getParamac() {
        return paramac;
    }

    public final String getParamad() {
        return paramad;
    }

    public final String getParamae() {
        return paramae;
    }

    public final String getParamaf() {
        return paramaf;
    }

    public final String getParamag() {
        return paramag;
    }

    public final String getParamah() {
        return paramah;
    }

    /**
     * data is a separate string from the dataa to datae lists; the similar names share no storage.
     */
    public final String getData() {
        return data;
    }

    public final String getParamb() {
        return paramb;
    }

    public final String getParamc() {
        return paramc;
    }

    public final String getParamd() {
        return paramd;
    }

    public final String getParame() {
        return parame;
    }

    public final String getParamf() {
        return paramf;
    }

    public final String getParamg() {
        return paramg;
    }

    public final String getParamh() {
        return paramh;
    }

    public final String getParami() {
        return parami;
    }

    public final String getParamj() {
        return paramj;
    }

    public final String getParamk() {
        return paramk;
    }

    public final String getParaml() {
        return paraml;
    }

    public final String getParamm() {
        return paramm;
    }

    public final String getParamn() {
        return paramn;
    }

    public final String getParamo() {
        return paramo;
    }

    public final String getParamp() {
        return paramp;
    }

    public final String getParamq() {
        return paramq;
    }

    public final String getParamr() {
        return paramr;
    }

    /**
     * getParams reads the lettered field params; it shares only its name with the params argument
     * of the Interface methods.
     */
    public final String getParams() {
        return params;
    }

    public final String getParamt() {
        return paramt;
    }

    public final String getParamu() {
        return paramu;
    }

    public final String getParamv() {
        return paramv;
    }

    public final String getParamw() {
        return paramw;
    }

    public final String getParamx() {
        return paramx;
    }

    public final String getParamy() {
        return paramy;
    }

    public final String getParamz() {
        return paramz;
    }

    /**
     * Returns the stored list itself, not a copy, so adding or removing rows through the result
     * changes this object. The same holds for the other four list getters.
     */
    public final ArrayList<DataDetails> getDataa() {
        return dataa;
    }

    public final ArrayList<DataDetails> getDatab() {
        return datab;
    }

    public final ArrayList<DataDetails> getDatac() {
        return datac;
    }

    public final ArrayList<DataDetails> getDatad() {
        return datad;
    }

    public final ArrayList<DataDetails> getDatae() {
        return datae;
    }

    public final Boolean getFlag() {
        return flag;
    }

    public final String getMsg() {
        return msg;
    }

    /**
     * Setters store the value without checks, so an empty string and null stay distinct: getParama
     * returns exactly what was last passed here.
     */
    public final void setParama(String parama) {
        this.parama = parama;
    }

    public final void setParamaa(String paramaa) {
        this.paramaa = paramaa;
    }

    public final void setParamab(String paramab) {
        this.paramab = paramab;
    }

    public final void setParamac(String paramac) {
        this.paramac = paramac;
    }

    public final void setParamad(String paramad) {
        this.paramad = paramad;
    }

    public final void setParamae(String paramae) {
        this.paramae = paramae;
    }

    public final void setParamaf(String paramaf) {
        this.paramaf = paramaf;
    }

    public final void setParamag(String paramag) {
        this.paramag = paramag;
    }

    public final void setParamah(String paramah) {
        this.paramah = paramah;
    }

    /**
     * Overwrites data alone; the five lists keep whatever they held.
     */
    public final void setData(String data) {
        this.data = data;
    }

    public final void setParamb(String paramb) {
        this.paramb = paramb;
    }

    public final void setParamc(String paramc) {
        this.paramc = paramc;
    }

    public final void setParamd(String paramd) {
        this.paramd = paramd;
    }

    public final void setParame(String parame) {
        this.parame = parame;
    }

    public final void setParamf(String paramf) {
        this.paramf = paramf;
    }

    public final void setParamg(String paramg) {
        this.paramg = paramg;
    }

    public final void setParamh(String paramh) {
        this.paramh = paramh;
    }

    public final void setParami(String parami) {
        this.parami = parami;
    }

    public final void setParamj(String paramj) {
        this.paramj = paramj;
    }

    public final void setParamk(String paramk) {
        this.paramk = paramk;
    }

    public final void setParaml(String paraml) {
        this.paraml = paraml;
    }

    public final void setParamm(String paramm) {
        this.paramm = paramm;
    }

    public final void setParamn(String paramn) {
        this.paramn = paramn;
    }

    public final void setParamo(String paramo) {
        this.paramo = paramo;
    }

    public final void setParamp(String paramp) {
        this.paramp = paramp;
    }

    public final void setParamq(String paramq) {
        this.paramq = paramq;
    }

    public final void setParamr(String paramr) {
        this.paramr = paramr;
    }

    public final void setParams(String params) {
        this.params = params;
    }

    public final void setParamt(String paramt) {
        this.paramt = paramt;
    }

    public final void setParamu(String paramu) {
        this.paramu = paramu;
    }

    public final void setParamv(String paramv) {
        this.paramv = paramv;
    }

    public final void setParamw(String paramw) {
        this.paramw = paramw;
    }

    public final void setParamx(String paramx) {
        this.paramx = paramx;
    }

    public final void setParamy(String paramy) {
        this.paramy = paramy;
    }

    public final void setParamz(String paramz) {
        this.paramz = paramz;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up
     * here. Pass a new ArrayList if the two must stay independent.
     */
    public final void setDataa(ArrayList<DataDetails> dataa) {
        this.dataa = dataa;
    }

    public final void setDatab(ArrayList<DataDetails> datab) {
        this.datab = datab;
    }

    public final void setDatac(ArrayList<DataDetails> datac) {
        this.datac = datac;
    }

    public final void setDatad(ArrayList<DataDetails> datad) {
        this.datad = datad;
    }

    public final void setDatae(ArrayList<DataDetails> datae) {
        this.datae = datae;
    }

    /**
     * Accepts null, which puts flag back into its unset state.
     */
    public final void setFlag(Boolean flag) {
        this.flag = flag;
    }

    /**
     * There is no trimming or length limit; msg is stored exactly as given, null included.
     */
    public final void setMsg(String msg) {
        this.msg = msg;
    }
}
