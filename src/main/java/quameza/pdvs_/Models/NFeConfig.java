/*
 * Plain holder of razao_social, cnpj, endereco, a homolog int, and consumer and token key and
 * secret strings.
 */
package quameza.pdvs_.Models;

public class NFeConfig {
    public int id;
    public String razao_social;
    public String cnpj;
    public String endereco;
    public int homolog;
    public String consumer_key;
    public String consumer_secret;
    public String token;
    public String token_secret;
}
