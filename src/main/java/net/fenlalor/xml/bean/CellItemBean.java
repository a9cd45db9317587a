/*
 * Holds one <cell> entry as nine String fields, each written as an XML attribute rather than a
 * child element. The XStream annotations take effect only where an XStream instance processes
 * them. XStreamUtil's shared XML instance instead registers the alias and each attribute by field
 * name, so renaming a field here means renaming it there too. A bean made with new starts with
 * empty strings and type "0".
 */
package net.fenlalor.xml.bean;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias(value = "cell")
public class CellItemBean {
    @XStreamAsAttribute
    private String name = "";
    @XStreamAsAttribute
    private String pul = "";
    @XStreamAsAttribute
    private String phpf = "";
    @XStreamAsAttribute
    private String pimg = "";
    @XStreamAsAttribute
    private String si = "";
    @XStreamAsAttribute
    private String conv = "";
    @XStreamAsAttribute
    private String arbitr = "";
    @XStreamAsAttribute
    private String result = "";
    /**
     * type is text, not a number, so "0" and any value read from a peer are kept without parsing.
     */
    @XStreamAsAttribute
    private String type = "0";


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPul() {
        return pul;
    }

    public void setPul(String pul) {
        this.pul = pul;
    }

    public String getPhpf() {
        return phpf;
    }

    public void setPhpf(String phpf) {
        this.phpf = phpf;
    }

    public String getPimg() {
        return pimg;
    }

    public void setPimg(String pimg) {
        this.pimg = pimg;
    }

    public String getSi() {
        return si;
    }

    public void setSi(String si) {
        this.si = si;
    }

    public String getConv() {
        return conv;
    }

    public void setConv(String conv) {
        this.conv = conv;
    }

    public String getArbitr() {
        return arbitr;
    }

    public void setArbitr(String arbitr) {
        this.arbitr = arbitr;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

}
