<?xml version="1.0" encoding="UTF-8"?>
<!-- Screens of the CRM household interview: the applicant (seeded from the contact) with the
     benefits the CRM's benefit table offers for the household, the children (seeded from the
     contact's child rows), and a summary whose submit saves the data back to the CRM. -->
<interactive-components xml:lang="en-US" connection-supports-checkpoints="true">
  <screen-set>
    <screen id="s_applicant" title="About you" entity="global" action="Next" auto="false">
      <input-control type="Text" entity="global" attr="applicant_name" input-type="Textbox" what-if-use="none">
        <caption>What is your name?</caption>
        <state-condition default="enabled"/>
      </input-control>
      <input-control type="Currency" entity="global" attr="weekly_income" input-type="Textbox" what-if-use="none">
        <caption>What is your weekly income?</caption>
        <state-condition default="enabled"/>
      </input-control>
      <control type="Label">
        <caption>Benefits for a household of %household_size%: %benefit_names%</caption>
        <state-condition default="enabled"/>
      </control>
    </screen>
    <screen id="s_children" title="Your children" entity="global" action="Next" auto="false">
      <container-control type="Entity" entity="child" rel="children" src-ent="global" what-if-use="none">
        <caption>Your children</caption>
        <state-condition default="enabled"/>
        <input-control type="Text" entity="child" attr="child_name" input-type="Textbox" what-if-use="none">
          <caption>Name</caption>
          <state-condition default="enabled"/>
        </input-control>
        <input-control type="Number" entity="child" attr="child_age" input-type="Textbox" what-if-use="none">
          <caption>Age</caption>
          <state-condition default="enabled"/>
        </input-control>
      </container-control>
    </screen>
    <screen id="s_summary" title="Summary" entity="global" action="Submit" auto="false">
      <show-screen condition="Always"/>
      <control type="Label">
        <caption>%applicant_name%, your household has %household_size% people.</caption>
        <state-condition default="enabled"/>
      </control>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="Main" entity="global" title="Household">
      <goal-set>
        <goal id="is_eligible" ent="global"/>
      </goal-set>
      <items>
        <screen ref="s_applicant"/>
        <screen ref="s_children"/>
        <screen ref="s_summary"/>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set/>
</interactive-components>
