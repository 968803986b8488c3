<?xml version="1.0" encoding="UTF-8"?>
<!-- Screens for the web interview server: the applicant's details, then a summary showing what the
     decision service "echo" sent back. The goal is checked_name. The date question takes its hints
     from interview-theme/configuration/messages.en-US.json, which in a JSON interview stands in for
     the server's default messages (so it holds the generic and missing-value error texts too). -->
<interactive-components xml:lang="en-US">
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
      <input-control type="Date" entity="global" attr="date_of_birth" input-type="Textbox" what-if-use="none">
        <caption>What is your date of birth?</caption>
        <state-condition default="enabled"/>
      </input-control>
    </screen>
    <screen id="s_summary" title="Summary" entity="global" action="Submit" auto="false">
      <show-screen condition="Always"/>
      <control type="Label">
        <caption>Checked: %checked_name%, %checked_income%, %checked_date_of_birth%.</caption>
        <state-condition default="enabled"/>
      </control>
    </screen>
  </screen-set>
  <screen-order-set>
    <screen-order id="Main" entity="global" title="Decision">
      <goal-set>
        <goal id="checked_name" ent="global"/>
      </goal-set>
      <items>
        <screen ref="s_applicant"/>
        <screen ref="s_summary"/>
      </items>
    </screen-order>
  </screen-order-set>
  <document-set/>
</interactive-components>
