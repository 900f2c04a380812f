/*
 * Top-level holder for a parsed repository list reply; data starts as an empty RepositoriesData,
 * so getData is not null unless setData(null) was called.
 */
package com.telralix.nexus.api.repository.v2;

public class Repositories
{

    private RepositoriesData data = new RepositoriesData();

    public RepositoriesData getData()
    {
        return data;
    }

    public void setData(final RepositoriesData data)
    {
        this.data = data;
    }

}
